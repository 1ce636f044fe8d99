package com.cymenex.models;

import com.cymenex.pebble.Vibration;
import com.cymenex.pebble_app.QuickActionMap;

/**
 * Pairs one new e-mail with the quick actions its page offers. The page class is found by this
 * class's simple name (EmailNotificationPage).
 */
public class EmailNotification extends Notification {
    public EmailData emailData;
    public QuickActionMap quickActionMap;

    public EmailNotification(EmailData emailData, QuickActionMap quickActionMap) {
        this.emailData = emailData;
        this.quickActionMap = quickActionMap;
    }

    @Override
    protected Vibration.VibrationType getNormalVibrationType() {
        return Vibration.VibrationType.EMAIL;
    }
}
