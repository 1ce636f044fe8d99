/*
 * Builds the watch card for sending a quick text. No card is built when the SMS settings hold no
 * quick contacts; with exactly one contact the title names that contact, and with more than one a
 * generic title is used.
 */
package com.cymenex.models;

import android.content.Context;

import com.cymenex.pebble.ColorScheme;
import com.cymenex.pebble_app.Card;
import com.cymenex.pebble_app.SendSMSCard;
import com.cymenex.pebble_app.Watchface;
import com.cymenex.settings.AWSettings;
import com.cymenex.util.AWException;

public class SendSMSUseCase extends UseCase {
    @Override
    protected Card createCard(Context ctx, ColorScheme colorScheme, Watchface watchface) {
        AWSettings.SMSSettings smsSettings = AWSettings.getSmsSettings(ctx);

        SendSMSCard sendCard = null;

        if (smsSettings.quickContacts != null && smsSettings.quickContacts.size() > 0) {
            if (smsSettings.quickContacts.size() == 1) {

                String title = "Send a quick message";
                // If reading the first contact's name throws, the generic title assigned just
                // above is kept and the error is logged.
                try {
                    title = "Send message to " + smsSettings.getFirstContactName();
                } catch (Exception e) {
                    AWException.log(e);
                }
                sendCard = new SendSMSCard(colorScheme, watchface, title);
            } else {
                sendCard = new SendSMSCard(colorScheme,watchface,"Send a quick message");
            }
        }

        return sendCard;
    }
}
