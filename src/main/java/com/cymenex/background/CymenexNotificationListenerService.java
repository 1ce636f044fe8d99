/*
 * Listens to posted status-bar notifications on API 19 and later and, depending on the posting
 * package and a user setting, packs the notification's delete intent and message data into a
 * Bundle that starts CymenexService. Bind and unbind callbacks keep a static flag that other code
 * can read to learn whether the system currently has this listener bound.
 */
package com.cymenex.background;

import android.app.Notification;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Telephony;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import com.cymenex.models.HangoutsMessage;
import com.cymenex.settings.AWUserSettings;
import com.cymenex.util.AWException;
import com.cymenex.util.AWLog;
import com.cymenex.util.SMSUtils;

/**
 * Forwards Hangouts notifications and default SMS app notifications to CymenexService as messages
 * 3007 and 3006.
 */
public class CymenexNotificationListenerService
    extends NotificationListenerService {

  /**
   * Static so it can be read without a service instance; set after the super call in onBind and
   * cleared after onUnbind, so it stays false if the listener is never bound.
   */
  private static boolean notificationAccessEnabled = false;

  public static boolean isNotificationAccessEnabled() {
      return notificationAccessEnabled;
  }

  @Override
  public IBinder onBind(Intent intent) {
      IBinder binder = super.onBind(intent);
      notificationAccessEnabled = true;
      return binder;
  }

  @Override
  public boolean onUnbind(Intent intent) {
      boolean unbindResult = super.onUnbind(intent);
      notificationAccessEnabled = false;
      return unbindResult;
  }


  @Override
  public void onNotificationPosted(StatusBarNotification sbn) {
    // Below API 19 every notification is ignored; the default-SMS lookup and notification extras
    // used here are only available from that level.
    if (Build.VERSION.SDK_INT >18) {
        try {
            String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(this);
            AWLog.d("Notification Posted. ID :"
                    + sbn.getId() + "t" + sbn.getNotification().tickerText + "t" + sbn.getPackageName());
            // Notifications from com.google.android.talk are forwarded only while enableHangouts
            // is on; with the setting off they fall to the SMS check, which matches only if that
            // package is the default SMS app.
            if (sbn.getPackageName().equals("com.google.android.talk") && AWUserSettings.getGeneralSettings().enableHangouts) {
                Notification notification = sbn.getNotification();

                // A notification without a text extra is dropped. The sender name comes from the
                // title extra, may be null, and is used to look up a phone number from contacts.
                if (notification.extras.get(Notification.EXTRA_TEXT) != null) {
                    Object titleObj = notification.extras.get(Notification.EXTRA_TITLE);
                    String senderName = titleObj == null ? null : titleObj.toString();
                    String senderPhoneNumber = SMSUtils.getPhoneNumberFromContactName(this, senderName);
                    String allMessages = notification.extras.get(Notification.EXTRA_TEXT).toString();
                    // Only the text after the last line break is kept; for example "hi\nsee you"
                    // gives lastLineBreak 2 and message "see you", while text with no break is
                    // sent whole.
                    int lastLineBreak = allMessages.lastIndexOf('\n');
                    String message;
                    if (lastLineBreak >= 0) {
                        message = allMessages.substring(lastLineBreak + 1, allMessages.length());
                    } else {
                        message = allMessages;
                    }

                    HangoutsMessage hangoutsMessage = new HangoutsMessage(message, senderName,
                                                        senderPhoneNumber, notification.when);

                    Bundle bundle = new Bundle();
                    bundle.putParcelable("deleteIntent", notification.deleteIntent);
                    bundle.putParcelable("launchIntent", notification.contentIntent);
                    bundle.putSerializable("hangoutsMessage", hangoutsMessage);
                    Intent cymenexIntent = new Intent(this, CymenexService.class);
                    cymenexIntent.putExtra("message", 3007);
                    cymenexIntent.putExtra("bundle", bundle);
                    startService(cymenexIntent);
                }
            } else if (sbn.getPackageName().equals(defaultSmsPackageName)) {
                Notification notification = sbn.getNotification();
                Bundle bundle = new Bundle();
                bundle.putParcelable("deleteIntent", notification.deleteIntent);
                bundle.putLong("timestamp", notification.when);
                Intent cymenexIntent = new Intent(this, CymenexService.class);
                cymenexIntent.putExtra("message", 3006);
                cymenexIntent.putExtra("bundle", bundle);
                startService(cymenexIntent);
            }
        } catch (Exception e) {
            AWException.log(e);
        }
    }
  }

  @Override
  public void onNotificationRemoved(StatusBarNotification sbn) {}
}
