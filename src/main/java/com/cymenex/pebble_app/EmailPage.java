/*
 * Builds a watch message page for one email whose watch buttons trigger quick actions (mark read,
 * archive, delete, star). The constructor maps each button named in the QuickActionMap to one of
 * four ActionButtons, and onCreate turns those buttons into an overlay menu. Choosing an action
 * stores an analytics tag, moves the scroll controller on, records analytics and then sends the
 * request to the mail service. The result callback records success or failure under the same tag.
 * The callbacks read emailActionAnalyticsTag when they fire, not when the action started.
 */
package com.cymenex.pebble_app;

import android.content.Context;

import com.cymenex.UIStructs.Color;
import com.cymenex.UIStructs.InputEvent;
import com.cymenex.UIStructs.PushLoadingWindowAction;
import com.cymenex.UIStructs.Window;
import com.cymenex.background.AbstractMailListener;
import com.cymenex.background.CymenexService;
import com.cymenex.models.EmailData;
import com.cymenex.pebble.ColorScheme;
import com.cymenex.pebble.OverlayMenu;
import com.cymenex.pebble.OverlayMenuItem;
import com.cymenex.util.AWException;
import com.cymenex.util.AWLog;
import com.cymenex.util.Analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class EmailPage extends MessagePage {

	/**
	 * Replaced by update and read by every display getter and by equals and hashCode.
	 */
	EmailData emailData;
	QuickActionMap quickActionMap;
	Context storedContext;
	/**
	 * Each action sets this before calling onEmailAction, which reads it, as does
	 * createEventProperties when the mail service answers.
	 */
	String emailActionAnalyticsTag;
	/**
	 * Built once in the constructor. Only buttons listed in the QuickActionMap appear here.
	 */
	Map<InputEvent.ButtonId, ActionButton> mappedButtons;

	/**
	 * Create a new email page using a quick actionPath description
	 *
	 * @param quickActionMap specifies which quickActions are in which position (up, down, middle, etc.)
	 */
	public EmailPage(final Context c, QuickActionMap quickActionMap, EmailData emailData, String actionPath) {
		super(actionPath);
		this.quickActionMap = quickActionMap;
		this.emailData = emailData;
		this.storedContext = c;

		// The keys are the action names that quickActionMap.buttonsToActions refers to.
		Map<String, ActionButton> actionMap = new HashMap<String, ActionButton>();

		actionMap.put("markRead", new ActionButton("Marked Read", "actions-mark-read-inverted.png", "large-mark-read.png") {
			public void onSelect() {
				EmailPage.this.markRead(c);
			}
		});

		actionMap.put("archive", new ActionButton("Archived", "actions-archive-inverted.png", "large-archive.png") {
			public void onSelect() {
				EmailPage.this.archive(c);
			}
		});

		actionMap.put("delete", new ActionButton("Deleted", "actions-delete-inverted.png", "large-delete.png") {
			public void onSelect() {
				EmailPage.this.delete(c);
			}
		});

		actionMap.put("star", new ActionButton("Starred", "actions-star-inverted.png", "large-star.png") {
			public void onSelect() {
				EmailPage.this.star(c);
			}
		});

		this.mappedButtons = new HashMap<InputEvent.ButtonId, ActionButton>();
		for(InputEvent.ButtonId key : quickActionMap.buttonsToActions.keySet()) {
			// Each button's action name is looked up among the four keys above. A name outside
			// them maps that button to null.
			mappedButtons.put(key, actionMap.get(quickActionMap.buttonsToActions.get(key)));
		}
	}

	public void update(Context c, EmailData data) {
		// The data is replaced and onUpdated runs when nothing is stored yet, when the stored
		// email is not fully loaded, or when the new data differs. Passing equal data after a full
		// load does nothing.
		if (emailData == null || !emailData.isFullyLoaded() || !emailData.equals(data)) {
			emailData = data;
			onUpdated(c);
		}
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		EmailPage emailPage = (EmailPage) o;

		// Two pages are equal when they show equal email data, whatever their action path or
		// button mapping.
		if (!emailData.equals(emailPage.emailData)) return false;

		return true;
	}

	@Override
	public int hashCode() {
		return emailData.hashCode();
	}

	@Override
	public String getTitle() {
		return emailData.subject;
	}

	@Override
	public String getBody() {
		return emailData.body;
	}

	@Override
	public String getSenderDisplayName() {
		return emailData.sender;
	}

	@Override
	public long getTimestamp() {
		return emailData.timestamp;
	}

	@Override
	public String getIconUrl() {
		return "home-email-inverted.png";
	}

	@Override
	public String getAnalyticsName() {
		return "Email";
	}

	private void onEmailAction(Context c) {
		// This is null when the page is not inside a multi-page scroller. Navigation is then
		// skipped, but the analytics below still run.
		if (multiPageScrollController != null) {
			//pop to the next child or close the window
			multiPageScrollController.gotoNextPageOrClose(c);
		}

	  /* analytics */
		JSONObject eventProperties = new JSONObject();
		// All three analytics calls share one try block, so a JSONException while building the
		// properties skips all of them.
		try {
			eventProperties.put("action_type", emailActionAnalyticsTag);
			eventProperties.put("action_path", actionPath);

			Analytics.trackPebbleEvent("Email Action", eventProperties);
			Analytics.incrementPersistentProperty("num_email_actions", 1.0);
			Analytics.incrementSuperProperty(c, "Total Num Email Actions", 1);
		} catch (JSONException e) {
			AWException.log(e);
		}
	}

	/**
	 * On a JSONException the partly filled object is still returned, so the success or failure
	 * event is still tracked.
	 */
	private JSONObject createEventProperties() {
		JSONObject eventProperties = new JSONObject();
		try {
			eventProperties.put("action_type", emailActionAnalyticsTag);
			eventProperties.put("action_path", actionPath);
		} catch (JSONException e) {
			AWException.log(e);
		}
		return eventProperties;
	}

	public void markRead(final Context c) {
		// The tag must be set before onEmailAction, which puts it into the event properties. The
		// page navigates away before the mail request is sent.
		emailActionAnalyticsTag = "Marked Read";
		onEmailAction(c);
		// The success and failure events are tracked asynchronously, using whatever tag the field
		// holds at that moment.
		CymenexService.getInstance().getMailService().markRead(emailData, new AbstractMailListener.SimpleActionCB() {
			@Override
			public void finished(boolean success) {
				if(success) {
					onEmailActionSuccess();
				} else {
					onEmailActionFailed();
				}
			}
		});
		AWLog.d("EMAIL ACTION: markRead");
	}

	public void archive(final Context c) {
		emailActionAnalyticsTag = "Archived";
		onEmailAction(c);
		CymenexService.getInstance().getMailService().archive(emailData, new AbstractMailListener.SimpleActionCB() {
			@Override
			public void finished(boolean success) {
				if(success) {
					onEmailActionSuccess();
				} else {
					onEmailActionFailed();
				}
			}
		});
		AWLog.d("EMAIL ACTION: archive");
	}

	public void delete(final Context c) {
		emailActionAnalyticsTag = "Deleted";
		onEmailAction(c);
		CymenexService.getInstance().getMailService().trash(emailData, new AbstractMailListener.SimpleActionCB() {
			@Override
			public void finished(boolean success) {
				if(success) {
					onEmailActionSuccess();
				} else {
					onEmailActionFailed();
				}
			}
		});
	}

	public void star(final Context c) {
		emailActionAnalyticsTag = "Starred";
		onEmailAction(c);
		CymenexService.getInstance().getMailService().star(emailData, new AbstractMailListener.SimpleActionCB() {
			@Override
			public void finished(boolean success) {

				if(success) {
					onEmailActionSuccess();
				} else {
					onEmailActionFailed();
				}
			}
		});
		AWLog.d("EMAIL ACTION: star");
	}


	private void onEmailActionSuccess() {
		AWLog.d("EMAIL ACTION: onActionSuccess");
		Analytics.trackPebbleEvent("Email Action Success", createEventProperties());
	}

	private void onEmailActionFailed() {
		AWLog.e("EMAIL ACTION: onActionFailed");
		Analytics.trackPebbleEvent("Email Action Failed", createEventProperties());
	}

	@Override
	public void onCreate(final Context ctx, Window win) {

		int numQuickActions = mappedButtons.size();
		ArrayList<OverlayMenuItem> menuItems = new ArrayList<OverlayMenuItem>();
		for(final InputEvent.ButtonId id : mappedButtons.keySet()) {
			final ActionButton button = mappedButtons.get(id);
			// The loading window shows the button's caption and large icon while the action runs.
			PushLoadingWindowAction action = new PushLoadingWindowAction(null, false, button.caption, button.loadingIconUrl, false);

			// The menu item pairs the small inverted icon with the watch button it is bound to.
			// Selecting the item runs that button's action.
			OverlayMenuItem menuItem = new OverlayMenuItem(button.iconUrl, id, action) {
				@Override
				public void onSelected() {
					button.onSelect();
				}
			};

			menuItems.add(menuItem);
		}
		// With no mapped buttons, no overlay layer is added and the page shows no action menu.
		if(numQuickActions > 0) {
			ColorScheme colorScheme = new ColorScheme(Color.BLACK);

			OverlayMenu overlayMenu = new OverlayMenu(menuItems, colorScheme, win, true, false);
			win.addLayer(overlayMenu.getRootLayer());
		} else {
			AWLog.e("No email quickActions!");
		}
	}

	/**
	 * An inner class, so the anonymous subclasses in the constructor can call the enclosing page's
	 * action methods.
	 */
	public abstract class ActionButton {
		public String caption;
		public String iconUrl;
		public String loadingIconUrl;

		protected ActionButton(String caption, String iconUrl, String loadingIconUrl) {
			this.caption = caption;
			this.iconUrl = iconUrl;
			this.loadingIconUrl = loadingIconUrl;
		}

		public abstract void onSelect();
	}
}
