package com.cymenex.pebble;

import com.cymenex.UIStructs.ActionBarLayer;
import com.cymenex.UIStructs.Event;
import com.cymenex.UIStructs.FrameAnimationAction;
import com.cymenex.UIStructs.InputEvent;
import com.cymenex.UIStructs.Rect;
import com.cymenex.UIStructs.RemoteEventListener;
import com.cymenex.UIStructs.SetInputLevelAction;
import com.cymenex.UIStructs.Window;

import java.util.ArrayList;

/**
 * Action-bar menu that slides in from the right edge when SELECT is clicked and out again on BACK,
 * unless alwaysOpen is set.
 */
public class OverlayMenu {
	
	ArrayList<OverlayMenuItem> menuItems;
	ColorScheme colorScheme;
	
	ActionBarLayer rootLayer;
	/**
	 * Whether the overlay menu uses text instead of images.
	 */
	boolean usesText;
	/**
	 * Whether the overlay menu should be always open.
	 */
	boolean alwaysOpen;
	/**
	 * The height of the overlay area.
	 */
	int overlayHeight;
	/**
	 * The width of the overlay area.
	 */
	int overlayWidth;
	/**
	 * The position of the overlay menu when closed
	 */
	Rect closedRect;
	/**
	 * The position of the overlay menu when opened
	 */
	Rect openRect;
	
	public OverlayMenu(ArrayList<OverlayMenuItem> menuItems, ColorScheme colorScheme, Window win, boolean winHasCustomStatusBar, boolean alwaysOpen) {
		this.menuItems = menuItems;
		this.colorScheme = colorScheme;
		this.usesText = false;
		this.alwaysOpen = alwaysOpen;
		
		// Height should be 162 if we use fullscreen and don't have a custom statusbar, otherwise 146
		overlayHeight = (win.isFullscreen() && !winHasCustomStatusBar) ? 162 : 146;
		// Overlay width is the action bar width
		overlayWidth = PebbleConstants.ACTION_BAR_WIDTH;
		
		buildLayer(winHasCustomStatusBar);
				
		// Handle button triggers
		InputEvent.InputLevel overlayInputLevel = alwaysOpen ? InputEvent.InputLevel.NORMAL : InputEvent.InputLevel.OVERLAY;

		InputEvent showOverlayEvent = new InputEvent(InputEvent.ButtonId.SELECT, InputEvent.ButtonClickType.SINGLE_CLICK, 1, InputEvent.InputLevel.NORMAL);
		InputEvent hideOverlayEvent = new InputEvent(InputEvent.ButtonId.BACK, InputEvent.ButtonClickType.SINGLE_CLICK, 1, InputEvent.InputLevel.OVERLAY);
		if (!alwaysOpen) {
			// Show overlay
			FrameAnimationAction animInAction = new FrameAnimationAction(showOverlayEvent, rootLayer.getLayerId(), (short) 0, (short) 150, openRect);
			Event animInDoneEvent = new Event(Event.EventType.ANIMATION_STOPPED, animInAction.getAnimationId());
			// The level changes only once the slide-in animation stops, so item buttons cannot
			// fire while the menu is still moving.
			SetInputLevelAction overlayInputLevelAction = new SetInputLevelAction(animInDoneEvent, InputEvent.InputLevel.OVERLAY.value());
			// Hide overlay
			FrameAnimationAction animOutAction = new FrameAnimationAction(hideOverlayEvent, rootLayer.getLayerId(), (short) 0, (short) 150, closedRect);
			Event animOutDoneEvent = new Event(Event.EventType.ANIMATION_STOPPED, animOutAction.getAnimationId());
			// Set input level afterwards
			SetInputLevelAction normalInputLevelAction = new SetInputLevelAction(animOutDoneEvent, InputEvent.InputLevel.NORMAL.value());
			
			win.addEventAction(animInAction);
			win.addEventAction(overlayInputLevelAction); // Set input level to overlay once shown
			win.addEventAction(normalInputLevelAction); // Set input level back to normal
			win.addEventAction(animOutAction);
		}
		
		// Handle menu clicks
		for (int i=0; i<this.menuItems.size(); i++) {
			final OverlayMenuItem curMenuItem = this.menuItems.get(i);
			// Each item gets its own listener on its button at the overlay input level.
			InputEvent selectEvent = new InputEvent(curMenuItem.buttonId, InputEvent.ButtonClickType.SINGLE_CLICK, 1, overlayInputLevel);
			RemoteEventListener eventListener = new RemoteEventListener(selectEvent) {
	            public void trigger() {
	            	curMenuItem.onSelected();
	            }
	        };
	        win.addRemoteEventListener(eventListener);

	        // Also check if selected item has an action, then add that as well
	        if (curMenuItem.onSelectAction != null) {
	        	// Inject the input event (it isn't known when the item is created)
	        	curMenuItem.onSelectAction.setTriggerEvent(selectEvent);
	        	win.addEventAction(curMenuItem.onSelectAction);
	        }
		}		
	}
	
	/**
	 * Only UP, SELECT and DOWN get an icon. Other buttons are ignored.
	 */
	public void addMenuItem(OverlayMenuItem menuItem) {
		if (menuItem.buttonId == InputEvent.ButtonId.UP) {
			rootLayer.setUpButtonUri(menuItem.iconUrl);
		} else if (menuItem.buttonId == InputEvent.ButtonId.SELECT) {
			rootLayer.setSelectButtonUri(menuItem.iconUrl);
		} else if (menuItem.buttonId == InputEvent.ButtonId.DOWN) {
			rootLayer.setDownButtonUri(menuItem.iconUrl);
		}
	}
	
	public void buildLayer(boolean winHasCustomStatusBar) {
		// Y position is moved under the custom statusbar, if there is any
		int yPos = 3 + (winHasCustomStatusBar ? PebbleConstants.SYSTEM_BAR_HEIGHT : 0);

		// Set closed and openrect, closed one is just off the right edge of the screen
		closedRect = new Rect(PebbleConstants.SCREEN_WIDTH, yPos, overlayWidth, overlayHeight);
		openRect = new Rect(PebbleConstants.SCREEN_WIDTH - overlayWidth, yPos, overlayWidth, overlayHeight);
		rootLayer = new ActionBarLayer(alwaysOpen ? openRect : closedRect, null, null, null);
		
		for (int i=0; i<menuItems.size(); i++) {
			addMenuItem(menuItems.get(i));
		}
	}
	
	public ActionBarLayer getRootLayer() {
		return rootLayer;
	}
}
