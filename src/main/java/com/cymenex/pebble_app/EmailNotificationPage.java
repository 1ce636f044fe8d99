/*
 * Opens a notified email as an EmailPage with that notification's quick actions and the action
 * path "through_notification".
 */
package com.cymenex.pebble_app;

import android.content.Context;

import com.cymenex.models.EmailNotification;

public class EmailNotificationPage extends EmailPage {
    public EmailNotificationPage(Context c, EmailNotification emailNotification) {
        super(c, emailNotification.quickActionMap, emailNotification.emailData, "through_notification");
    }
}
