package com.cymenex.pebble_app;

import android.content.Context;

import com.cymenex.models.HangoutsMessage;
import com.cymenex.models.HangoutsUseCase;
import com.cymenex.pebble.ColorScheme;
import com.cymenex.pebble.MultiPageScrollController;
import com.cymenex.pebble.Page;

import java.util.ArrayList;

/**
 * One scrollable page per unread Hangouts message, all using the "user_navigation" action path.
 */
public class HangoutsController extends MultiPageScrollController {

	private static final String actionPath = "user_navigation";

	HangoutsUseCase hangoutsUseCase;

	/**
	 * Create a new HangoutsController and construct the MultiPageScrollController that allows the user to scroll between messages
	 */
	public HangoutsController(Context c, ColorScheme colorScheme, HangoutsUseCase hangoutsUseCase) {
		super(colorScheme);

		this.hangoutsUseCase = hangoutsUseCase;

		// The page count follows the unread count, not the list size. Indexes past the list, or a
		// null list, get a page with a null message.
		int numMessages = hangoutsUseCase.getUnreadCount();

		//build one page per unread message
		ArrayList<Page> pages = new ArrayList<Page>(numMessages);
		for (int i = 0; i < numMessages; i++) {
			//if there is a message at the index, keep it. Otherwise, create a totally empty page
			HangoutsMessage hangoutsMessage = ((hangoutsUseCase.getMessages() != null) && (hangoutsUseCase.getMessages().size() > i)) ? (HangoutsMessage) hangoutsUseCase.getMessages().get(i) : null;

			pages.add(i, new HangoutsPage(c, hangoutsUseCase, hangoutsMessage,
					hangoutsUseCase.getRepliesRootNode(c),
					actionPath));
		}

		setPages(c, pages);
	}
}
