/*
 * Home-screen card for an SMS use case. Its heading is the display name for the first message's
 * phone number, its body is that message's text, and it shows the unread count. Selecting the card
 * pushes an SMSController.
 */
package com.cymenex.pebble_app;

import android.content.Context;

import com.cymenex.UIStructs.Color;
import com.cymenex.UIStructs.ControllerStack;
import com.cymenex.models.ReceivedSms;
import com.cymenex.models.SMSUseCase;
import com.cymenex.pebble.ColorScheme;
import com.cymenex.util.SMSUtils;
import com.splunk.mint.Mint;

public class SMSCard extends MessageCard {
	SMSUseCase smsUseCase;
	
	public SMSCard(Context c, ColorScheme colorScheme, SMSUseCase smsUseCase, Watchface watchface) {
		// Reads message 0 directly, so the message list must be non-empty when the card is built.
		super(colorScheme, watchface, SMSUtils.getDisplayName(c, ((ReceivedSms)smsUseCase.getMessages().get(0)).phoneNumber), smsUseCase.getMessages().get(0).getMessage(), smsUseCase.getUnreadCount());
		this.smsUseCase = smsUseCase;
	}
	
	
	@Override
	public String getIconUri() {
		return "home-sms.png";
	}

	@Override
	public void onSelected(Context c) {
		// Guards against an empty message list at selection time: it logs an event and opens
		// nothing.
		if (smsUseCase.getMessages().size() <= 0) {
		    //Shouldn't get here
		    Mint.logEvent("SMS Selected With No Messages");
			
			return;
		}
		
		SMSController controller = new SMSController(c, new ColorScheme(Color.WHITE), smsUseCase );
		ControllerStack.pushController(c, controller, true);
	}
}
