/*
 * Pairs a received SMS with its reply taxonomy root. Urgency comes from the SMS's urgent flag, and
 * the normal vibration is the SMS pattern.
 */
package com.cymenex.models;

import com.cymenex.pebble.Vibration;

public class SMSNotification extends Notification {
    public ReceivedSms smsData;
    /* Root node of the reply taxonomy for this message. */
    public Taxonomy.Node taxonomyRootNode;

    @Override
    public boolean isUrgent() {
        return this.smsData.urgent;
    }

    public ReceivedSms getSmsData() {
        return this.smsData;
    }

    public SMSNotification(ReceivedSms sms, Taxonomy.Node taxonomyRootNode){
        this.smsData = sms;
        this.taxonomyRootNode = taxonomyRootNode;
    }

    @Override
    protected Vibration.VibrationType getNormalVibrationType() {
        return Vibration.VibrationType.SMS;
    }

}
