/*
 * Models a received Hangouts message with its sender name, sender number and two pending intents
 * that the caller sets after construction. Equality and hashing use the text, the timestamp and
 * both sender fields. Marking it read fires the delete intent and opening it fires the launch
 * intent; if an intent is null, that is only logged as an event.
 */
package com.cymenex.models;

import android.app.PendingIntent;
import android.content.Context;
import android.util.Log;

import com.cymenex.util.AWException;
import com.cymenex.util.Analytics;
import com.splunk.mint.Mint;

import org.json.JSONException;
import org.json.JSONObject;

public class HangoutsMessage extends ReceivedMessage {
    /**
     * Fired by markRead. InstantMessageUseCase also hands it to a matching SMS, so marking that
     * SMS read dismisses the Hangouts copy.
     */
    private PendingIntent deleteIntent;
    private PendingIntent launchIntent;
    public String senderName;
    public String senderPhoneNumber;

    public void setDeleteIntent(PendingIntent deleteIntent) {
        this.deleteIntent = deleteIntent;
    }

    public PendingIntent getDeleteIntent(){
        return this.deleteIntent;
    }

    public void setLaunchIntent(PendingIntent intent) {
        this.launchIntent = intent;
    }
    /**
     * The superclass constructor runs tag parsing and analytics before senderName and
     * senderPhoneNumber are assigned, so those hooks see both as null.
     */
    public HangoutsMessage(String msg, String senderName, String senderPhoneNumber, long timestamp){
        super(timestamp, msg);
        this.senderName = senderName;
        this.senderPhoneNumber = senderPhoneNumber;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        HangoutsMessage that = (HangoutsMessage) o;

        // Two messages are equal only when timestamp, text, phone number and name all match, and
        // two nulls count as equal.
        if (timestamp != that.timestamp) return false;
        if (message != null ? !message.equals(that.message) : that.message != null) return false;
        if (senderPhoneNumber != null ? !senderPhoneNumber.equals(that.senderPhoneNumber) : that.senderPhoneNumber != null)
            return false;
        return !(senderName != null ? !senderName.equals(that.senderName) : that.senderName != null);

    }

    @Override
    public int hashCode() {
        int result = message != null ? message.hashCode() : 0;
        result = 31 * result + (senderName != null ? senderName.hashCode() : 0);
        result = 31 * result + (senderPhoneNumber != null ? senderPhoneNumber.hashCode() : 0);
        // Folds the 64-bit timestamp into 32 bits by XORing its upper half onto its lower half,
        // using the same fields as equals.
        result = 31 * result + (int) (timestamp ^ (timestamp >>> 32));
        return result;
    }

    /**
     * Adds only the sender fields; a JSONException is logged and keeps whatever was already put.
     */
    protected void serialize(JSONObject j) {
        try {
            j.put("senderName", senderName);
            j.put("senderPhoneNumber", senderPhoneNumber);
        } catch (JSONException e) {
            Log.e("CymenexJS", "Error serializing Hangouts JSON : " + e);
            AWException.log(e);
        }
    }

    @Override
    protected void trackMessageReceived(JSONObject eventProperties) {
        Analytics.trackEvent("Received Hangouts Message", eventProperties);
    }

    @Override
    public void markRead(Context c) {
        if (deleteIntent != null) {
            try {
                deleteIntent.send();
            } catch (Exception e) {
                //TODO: Figure out why this happens
            }
        }
        else {
            Mint.logEvent("HangoutsMessage deleteIntent = null");
        }
    }

    @Override
    public void openOnPhone(Context c) {
        if (launchIntent != null) {
            try {
                launchIntent.send();
            } catch (Exception e) {
                AWException.log(e);
            }
        }
        else {
            Mint.logEvent("HangoutsMessage launchIntent = null");
        }
    }
}
