/*
 * An SMSPage built from a notification: it takes its message and taxonomy root from the
 * notification, uses the "through_notification" action path, and reports urgency from the
 * notification.
 */
package com.cymenex.pebble_app;

import android.content.Context;

import com.cymenex.models.SMSNotification;
import com.cymenex.models.SMSUseCase;

public class SMSNotificationPage extends SMSPage {

    SMSNotification smsNotification;
    
    public SMSNotificationPage(Context c, SMSUseCase smsUseCase, SMSNotification smsNotification) {
        super(c, smsUseCase, smsNotification.smsData, smsNotification.taxonomyRootNode, "through_notification");
        
        this.smsNotification = smsNotification;
    }
    
    @Override
    public boolean isUrgent() {
        return smsNotification.isUrgent();
    }
   
    public SMSNotification getSmsNotification() {
        return smsNotification;
    }
}
