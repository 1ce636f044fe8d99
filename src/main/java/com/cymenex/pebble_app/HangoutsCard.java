/*
 * Builds a watchface card that previews the first Hangouts message's sender and text along with
 * the unread count. Selecting the card pushes a HangoutsController when messages exist, and
 * otherwise only logs an event.
 */
package com.cymenex.pebble_app;

import android.content.Context;

import com.cymenex.UIStructs.Color;
import com.cymenex.UIStructs.ControllerStack;
import com.cymenex.models.HangoutsMessage;
import com.cymenex.models.HangoutsUseCase;
import com.cymenex.pebble.ColorScheme;
import com.splunk.mint.Mint;

public class HangoutsCard extends MessageCard {

	HangoutsUseCase hangoutsUseCase;

	public HangoutsCard(Context c, ColorScheme colorScheme, HangoutsUseCase hangoutsUseCase, Watchface watchface) {
		// The message list must be non-empty and its first entry a HangoutsMessage when the card
		// is built.
		super(colorScheme, watchface,
				((HangoutsMessage) hangoutsUseCase.getMessages().get(0)).senderName,
				hangoutsUseCase.getMessages().get(0).getMessage(),
				hangoutsUseCase.getUnreadCount());
		this.hangoutsUseCase = hangoutsUseCase;
	}

	@Override
	public String getIconUri() {
		return "home-hangouts.png";
	}

	@Override
	public void onSelected(Context c) {
		// The list is checked again because it may have changed since the card was created.
		if (hangoutsUseCase.getMessages().size() > 0) {
			HangoutsController hangoutsController = new HangoutsController(c, new ColorScheme(Color.WHITE), hangoutsUseCase);
			ControllerStack.pushController(c, hangoutsController, true);
		} else {
			Mint.logEvent("SMS Selected With No Messages");
		}
	}
}
