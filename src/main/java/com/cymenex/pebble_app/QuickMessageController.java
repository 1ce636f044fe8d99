/*
 * Shows one level of a reply taxonomy as a watch menu, one row per child of the given node.
 * Selecting a non-leaf pushes another QuickMessageController for that child. A user-defined,
 * non-addition leaf is sent at once through SMSUtils. Any other leaf opens a
 * MessageConfirmationController. Nested controllers all share one UserBehaviorStats, which the
 * push and pop hooks update and report to Analytics.
 */
package com.cymenex.pebble_app;

import android.content.Context;

import com.cymenex.UIStructs.Color;
import com.cymenex.UIStructs.Controller;
import com.cymenex.UIStructs.ControllerStack;
import com.cymenex.UIStructs.InputEvent;
import com.cymenex.UIStructs.MenuLayer;
import com.cymenex.UIStructs.MenuLayerCell;
import com.cymenex.UIStructs.MenuLayerSection;
import com.cymenex.UIStructs.PushLoadingWindowAction;
import com.cymenex.UIStructs.Rect;
import com.cymenex.UIStructs.Window;
import com.cymenex.models.Taxonomy;
import com.cymenex.pebble.InMessage;
import com.cymenex.pebble.MenuSelectInMessage;
import com.cymenex.pebble.WindowPoppedInMessage;
import com.cymenex.util.AWException;
import com.cymenex.util.Analytics;
import com.cymenex.util.SMSUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 *
 * Provides methods and ability to send quick texts
 */
public class QuickMessageController extends Controller {

	public interface QuickReplySelectedListener {
	    void onSelected(String quickReply);
	}
	
	List<Taxonomy.Node> options;
	
	String contactName;
	String phoneNumber;
	Taxonomy.Node taxonomyNode;
	MessageConfirmationController.MessageActionListener listener;
	
	String title;
	Taxonomy.UserBehaviorStats stats;
	
	/**
	 * Set to true as soon as a row in this menu is selected; onPopped reads it to tell a bounce
	 * from a real choice.
	 */
	boolean selectedOption = false;
	/**
	 * True once this controller has been replaced by a confirmation controller, which stops
	 * onPopped from also reporting an ordinary pop.
	 */
	private boolean replacingController = false;
	
	String accumulatedMessage;
	
	/**
	 * taxonomyNode must be non-null, and its children become the menu rows. A null title gives
	 * the title "SMS to <contactName>". The stats object is handed on to nested controllers, so
	 * its counts cover the whole walk.
	 */
	public QuickMessageController(Taxonomy.Node taxonomyNode, String title, String phoneNumber, String contactName, MessageConfirmationController.MessageActionListener listener, Taxonomy.UserBehaviorStats stats) {	
		this.taxonomyNode = taxonomyNode;
		this.options = taxonomyNode.getChildren();
		this.phoneNumber = phoneNumber;
		this.contactName = contactName;
		this.listener = listener;
		this.title = title;
		this.stats = stats;
		
		createWindow();
	}
	
	/**
	 * Builds the menu from options and installs it as this controller's window. A title over 21
	 * characters keeps only its last 21, so a 30-character title drops its first 9.
	 */
	public void createWindow() {
		Window win = new Window();
		win.setBackgroundColor(Color.WHITE);
		win.setFullscreen(false);		
		//Truncate the message title if necessary
		if (title != null && title.length() > 21)
			title = title.substring(title.length() - 21);
		
		
		
		//Create the individual message options for the menu.
		ArrayList<MenuLayerCell> cells = new ArrayList<MenuLayerCell>(options.size());
		// Becomes true if any row is user-defined and not an addition. Because the loading action
		// is attached to the whole window, every single SELECT in that menu then shows the sent
		// screen.
		boolean skipConfirmation = false;
		
		for (int i=0; i < options.size(); i++) { //Configure the menu items
			Taxonomy.Node option = options.get(i);
			String icon = null;
			// Categories get a folder icon, user-defined non-addition rows get a send icon, and
			// all other rows get no icon.
			if (option.isCategory()) {
			    icon = "folder-inverted.png"; 
			} else if (option.isUserDefined()) {
			    if (!option.isAddition()) {
			        skipConfirmation = true;
			        icon = "actions-send-sms-inverted.png";
			    }
			}
			cells.add(i, new MenuLayerCell(option.getDisplay(),
											null, 
											icon));
		}
		
		ArrayList<MenuLayerSection> sections = new ArrayList<MenuLayerSection>();
		sections.add(new MenuLayerSection(title != null ? title : "SMS to "+contactName, cells));
		MenuLayer menuLayer = new MenuLayer(Rect.getScreenRectWithBar(), sections);
		menuLayer.setScaleToFitText(true);
		
		InputEvent selectEvent = new InputEvent(InputEvent.ButtonId.SELECT, InputEvent.ButtonClickType.SINGLE_CLICK, InputEvent.InputLevel.NORMAL);
		
		// The sent screen's text and image depend on stats.reply: "Reply Sent" when true,
		// otherwise "Message Sent".
		if (skipConfirmation) {
		    PushLoadingWindowAction sendLoadingScreenAction = new PushLoadingWindowAction(selectEvent, false, stats.reply?"Reply Sent":"Message Sent", stats.reply?"large-reply-sent.png":"large-message-sent.png", false);
            win.addEventAction(sendLoadingScreenAction);
		} else if (taxonomyNode.isDotDotDotNode()) {	
			PushLoadingWindowAction sendLoadingScreenAction = new PushLoadingWindowAction(selectEvent, true, null, null, false);
			win.addEventAction(sendLoadingScreenAction);
		}
		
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
					this.selectedOption = true;
					// An out-of-range cellIndex throws and is logged by the catch below, but
					// selectedOption has already been set to true.
					Taxonomy.Node node = options.get(menuSelectMsg.cellIndex);
					node.setListIndex(menuSelectMsg.cellIndex);
					
					//The user selected a leaf node
					if (node.isLeaf()) {
					    // Mirrors the skipConfirmation rule in createWindow: these leaves send
					    // immediately, with no confirmation step.
					    if (node.isUserDefined() && !node.isAddition()) {
					        Analytics.recordABTestEvent("SentSMS");
					        Analytics.flushABTests();
					        SMSUtils.sendSMS(c, phoneNumber, node, stats, this.listener);
					    } else {
	                        MessageConfirmationController confirmationController = new MessageConfirmationController(c, phoneNumber, this.contactName, node, this.listener, this.stats);
	                        
	                        // Replacing rather than pushing removes the dot-dot-dot menu from the
	                        // stack, so backing out of the confirmation skips it.
	                        if (this.taxonomyNode.isDotDotDotNode()) {
	                            replacingController = true;
	                            ControllerStack.replaceController(c, this, confirmationController, true);
	                        } else {
	                            ControllerStack.pushController(c, confirmationController, true);
	                        }
					    }
					} else {
						// The child menu's title is the chosen node's display text, and it reuses
						// the same listener and stats.
						QuickMessageController nextController = new QuickMessageController(node, node.getDisplay(), phoneNumber, this.contactName, this.listener, this.stats);				
						ControllerStack.pushController(c, nextController, true);
					}
				} catch (Exception e) {
					AWException.log(e);
				}
		}		
	}

	
	@Override
	public void onPushed(Context c) {
		super.onPushed(c);
		 // Counts every menu shown during the walk, nested levels included, because stats is
		 // shared.
		 this.stats.numTaxonomyNodesVisited++;
		 JSONObject properties = SMSUtils.createAnalyticsEventProperties(taxonomyNode, stats);
		 Analytics.trackPebbleEvent("Showing QuickMessageController", properties);
	}
	
	@Override
	public void onPopped(Context c, WindowPoppedInMessage poppedInMessage) {
		super.onPopped(c, poppedInMessage);
		
	     JSONObject properties = SMSUtils.createAnalyticsEventProperties(taxonomyNode, stats);
	        try {
	            properties.put("Tax Selected Option", selectedOption);
	        } catch (Exception e) {
	        }
		 // Popped without any selection is reported as a bounce.
		 if (!selectedOption) {
           Analytics.trackPebbleEvent("Bounced QuickMessageController", properties);
		 }
		 
		 if (!replacingController)
		     Analytics.trackPebbleEvent("Popped QuickMessageController", properties);
		 
		 // Only the root menu reports abandonment, and only when nothing was sent or opened on the
		 // phone during the whole walk.
		 if (taxonomyNode.isRoot() && !stats.sentMessage && !stats.openedOnPhone) {
		     Analytics.trackPebbleEvent("Abandoned Send Message", properties);
		     Analytics.flush();
		     Analytics.flushABTests();
		 }
	}
}
