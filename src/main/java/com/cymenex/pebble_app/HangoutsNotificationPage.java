/*
 * Builds a Hangouts page from a notification, with the notification's message, canned responses
 * and the "through_notification" action path, taking urgency from the notification.
 */
package com.cymenex.pebble_app;

import android.content.Context;

import com.cymenex.models.HangoutsNotification;
import com.cymenex.models.HangoutsUseCase;

public class HangoutsNotificationPage extends HangoutsPage {

	HangoutsNotification hangoutsNotification;

	public HangoutsNotificationPage(Context c, HangoutsUseCase hangoutsUseCase, HangoutsNotification hangoutsNotification) {
		super(c, hangoutsUseCase, hangoutsNotification.hangoutsMessage, hangoutsNotification.cannedResponses, "through_notification");
		this.hangoutsNotification = hangoutsNotification;
	}

	@Override
	public boolean isUrgent() {
		return hangoutsNotification.isUrgent();
	}
}
