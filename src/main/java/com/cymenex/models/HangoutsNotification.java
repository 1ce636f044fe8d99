/*
 * Pairs a Hangouts message with the root node of its canned reply taxonomy. Urgency is read from
 * the message's urgent flag, and the non-urgent vibration is the Hangouts pattern.
 */
package com.cymenex.models;

import com.cymenex.pebble.Vibration;

public class HangoutsNotification extends Notification {
    public HangoutsMessage hangoutsMessage;
    public Taxonomy.Node cannedResponses;

    @Override
    public boolean isUrgent() {
        return this.hangoutsMessage.urgent;
    }

    public HangoutsMessage getHangoutsMessage() {
        return hangoutsMessage;
    }
    public HangoutsNotification(HangoutsMessage message, Taxonomy.Node cannedResponses){
        this.hangoutsMessage = message;
        this.cannedResponses = cannedResponses;
    }

    @Override
    public Vibration.VibrationType getNormalVibrationType() {
        return Vibration.VibrationType.HANGOUTS;
    }
}
