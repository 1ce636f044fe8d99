/*
 * Shows a fixed list of reply strings as a single-section watch menu under the given title.
 * Selecting a row passes that string to the listener, and item selections on the menu also bring
 * up a "Reply Sent" loading screen.
 */
package com.cymenex.pebble_app;

import android.content.Context;

import com.cymenex.UIStructs.Color;
import com.cymenex.UIStructs.Controller;
import com.cymenex.UIStructs.MenuLayer;
import com.cymenex.UIStructs.MenuLayerCell;
import com.cymenex.UIStructs.MenuLayerSection;
import com.cymenex.UIStructs.MenuSelectItemEvent;
import com.cymenex.UIStructs.PushLoadingWindowAction;
import com.cymenex.UIStructs.Rect;
import com.cymenex.UIStructs.Window;
import com.cymenex.pebble.InMessage;
import com.cymenex.pebble.MenuSelectInMessage;
import com.cymenex.util.AWException;

import java.util.ArrayList;

public class QuickReplyController extends Controller {

	public interface QuickReplySelectedListener {
	    void onSelected(String quickReply);
	}
	
	ArrayList<String> replies;
	String title;
	/**
	 * Receives the chosen reply text; it must be non-null, or the selection throws and is only
	 * logged.
	 */
	QuickReplySelectedListener listener;
	
	public QuickReplyController(ArrayList<String> replies, String title, QuickReplySelectedListener listener) {
		this.replies = replies;
		this.title = title;
		this.listener = listener;
		
		createWindow();
	}
	
	public void createWindow() {
		Window win = new Window();
		win.setBackgroundColor(Color.WHITE);
		win.setFullscreen(false);
		
		//Create the individual message options for the menu.
		ArrayList<MenuLayerCell> cells = new ArrayList<MenuLayerCell>(replies.size());
		
		// Row i shows replies.get(i), which lets onMessageReceived map a cellIndex straight back
		// to its string.
		for (int i=0; i < replies.size(); i++) { //Configure the menu items
			cells.add(i, new MenuLayerCell(replies.get(i),
						null, 
						null));
		}
		
		ArrayList<MenuLayerSection> sections = new ArrayList<MenuLayerSection>();
		sections.add(new MenuLayerSection(title, cells));
		MenuLayer menuLayer = new MenuLayer(Rect.getScreenRectWithBar(), sections);
		
		//push loading window action
		PushLoadingWindowAction pushLoadingWindowAction = new PushLoadingWindowAction(new MenuSelectItemEvent(menuLayer.getLayerId(), (short)-1, (short)-1),
																						false, "Reply Sent", "large-reply-sent.png", true);
		// Ties the loading screen to item-select events on this menu's own layer id, so it is
		// built after menuLayer exists.
		win.addEventAction(pushLoadingWindowAction);
		
		win.addLayer(menuLayer);
		setWindow(win);
	}
	
	
	@Override
	public void onMessageReceived(Context c, InMessage msg) {
		super.onMessageReceived(c, msg);
		
		//Messages from this menu
		if (msg.getClass() == MenuSelectInMessage.class) {
			MenuSelectInMessage menuSelectMsg = (MenuSelectInMessage) msg;
			
			//Did we click one of the items in this menu?
			if (getWindow() != null && getWindow().containsLayerId(menuSelectMsg.layerId))
				try {
					// A cellIndex outside the replies list throws here and is logged, and the
					// listener is not called.
					String reply = replies.get(menuSelectMsg.cellIndex);
					this.listener.onSelected(reply);
				} catch (Exception e) {
					AWException.log(e);
				}
		}
		
	}
}
