/*
 * Binds an icon and an optional action to one button. OverlayMenu shows the icon on that button
 * and calls onSelected when it is clicked.
 */
package com.cymenex.pebble;

import com.cymenex.UIStructs.EventAction;
import com.cymenex.UIStructs.InputEvent;

public abstract class OverlayMenuItem {
	String iconUrl;
	InputEvent.ButtonId buttonId;
	EventAction onSelectAction;
	
	public OverlayMenuItem(String iconUrl, InputEvent.ButtonId buttonId, EventAction onSelectAction) {
		this.iconUrl = iconUrl;
		this.buttonId = buttonId;
		this.onSelectAction = onSelectAction;
	}
	
	public abstract void onSelected();
}
