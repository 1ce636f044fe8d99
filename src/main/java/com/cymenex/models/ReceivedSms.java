/*
 * SMS form of a received message, identified by its text, timestamp and sender number. Before
 * KitKat it is marked read through SMSUtils. Later releases rely on a pending intent set from
 * outside, such as a Hangouts delete intent, and canMarkRead reports whether either route is open.
 * Opening it launches the message composer for the sender.
 */
package com.cymenex.models;

import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.cymenex.background.CymenexNotificationListenerService;
import com.cymenex.util.AWException;
import com.cymenex.util.Analytics;
import com.cymenex.util.SMSUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ReceivedSms extends ReceivedMessage {
    private PendingIntent markReadIntent;
    public String phoneNumber;

    public void setMarkReadIntent(PendingIntent markReadIntent) {
        this.markReadIntent = markReadIntent;
    }
    /**
     * The superclass constructor calls trackMessageReceived before phoneNumber is assigned.
     */
    public ReceivedSms(String msg, String senderPhoneNumber, long timestamp){
        super(timestamp, msg);
        this.phoneNumber = senderPhoneNumber;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ReceivedSms that = (ReceivedSms) o;

        if (timestamp != that.timestamp) return false;
        if (message != null ? !message.equals(that.message) : that.message != null) return false;
        return !(phoneNumber != null ? !phoneNumber.equals(that.phoneNumber) : that.phoneNumber != null);

    }

    @Override
    public int hashCode() {
        int result = message != null ? message.hashCode() : 0;
        result = 31 * result + (phoneNumber != null ? phoneNumber.hashCode() : 0);
        result = 31 * result + (int) (timestamp ^ (timestamp >>> 32));
        return result;
    }

    protected void serialize(JSONObject j) {
        try {
            j.put("phone", phoneNumber);
        }
        catch (JSONException e) {
            Log.e("CymenexJS", "Error serializing SMS JSON: " + e);
            AWException.log(e);
        }
    }

    @Override
    protected void trackMessageReceived(JSONObject eventProperties) {
        // Only urgent messages and ones that mention urgent without a tag are tracked; a plain SMS
        // sends no event.
        if (this.isUrgent() || (eventProperties != null && eventProperties.has("missed_urgent"))) {
            Analytics.trackEvent("Received SMS", eventProperties);
        }
    }

    @Override
    public void markRead(Context c) {
        // From KitKat on, a message with no intent set is left unread and nothing is logged.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            SMSUtils.markSMSRead(c, this.phoneNumber, this.message, this.timestamp);
        }
        else if (this.markReadIntent != null) {
            try {
                markReadIntent.send();
            }
            catch (Exception e) {
                AWException.log(e);
            }
        }
    }

    @Override
    public void openOnPhone(Context c) {
        SMSUtils.openMessageComposerOnPhone(c, phoneNumber, null);
    }

    public boolean canMarkRead() {
        // From KitKat on, marking read depends on notification access having been granted.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT || CymenexNotificationListenerService.isNotificationAccessEnabled();
    }
}
