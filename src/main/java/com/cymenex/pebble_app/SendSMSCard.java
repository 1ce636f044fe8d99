/*
 * Home card for sending SMS that shows a description and, on selection, routes by the number of
 * quick contacts. With none it only logs an event, with one it opens the message-picking
 * controller directly, and with more it opens the contact list. The card is the message-action
 * listener for whichever controller it opens, and on send or dismiss it pops the stack back to the
 * watchface's controller.
 */
package com.cymenex.pebble_app;

import android.content.Context;

import com.cymenex.UIStructs.ControllerStack;
import com.cymenex.UIStructs.Rect;
import com.cymenex.UIStructs.TextLayer;
import com.cymenex.app.ui.ContactsHelper;
import com.cymenex.models.Taxonomy;
import com.cymenex.pebble.ColorScheme;
import com.cymenex.settings.AWSettings;
import com.cymenex.util.AWException;
import com.cymenex.util.Analytics;
import com.splunk.mint.Mint;

import org.json.JSONObject;

public class SendSMSCard extends Card implements MessageConfirmationController.MessageActionListener{

    public SendSMSCard(ColorScheme colorScheme,
                       Watchface watchface,
                       String description) {
        super(colorScheme, watchface);

        // The description goes into a single bold text layer styled with the card's color scheme.
        TextLayer descriptionLayer = new TextLayer(new Rect(5,5,134,74), TextLayer.Font.GOTHIC_24_BOLD, description);
        colorScheme.apply(descriptionLayer);
        addChild(descriptionLayer);
    }


    @Override
    public String getIconUri() {
        return "home-send-sms.png";
    }
    @Override
    public String getWatchfaceIconText() {
        return "sms";
    }


    @Override
    public void onSelected(final Context c) {

        // Read before the setter on the next line, so it is true only on the very first selection;
        // swapping the two lines would always yield false.
        boolean firstSendSMSLaunch = !AWSettings.getHasOpenedSendSMSCard(c);
        AWSettings.setHasOpenedSendSMSCard(c);
        AWSettings.SMSSettings smsSettings = AWSettings.getSmsSettings(c);
        JSONObject eventProperties = new JSONObject();
        try {
            // Any failure while recording analytics is logged and navigation below still proceeds.
            Analytics.incrementSuperProperty(c, "Num Send SMS Opens", 1);
            eventProperties.put("num_messages", smsSettings.quickMessages.size());
            eventProperties.put("num_contacts", smsSettings.quickContacts.size());
            // True exactly when the single-contact branch below will bypass the contact list.
            eventProperties.put("Skipping Contacts Controller", smsSettings.quickContacts.size() == 1);
            eventProperties.put("First Send SMS Launch", firstSendSMSLaunch);
            Analytics.trackPebbleEvent("Selected Send SMS Card", eventProperties);
        } catch (Exception e) {
            AWException.log(e);
        }
        if ( smsSettings.quickContacts.size() == 0 ){
            // With zero contacts nothing is pushed; the selection only produces this log event.
            Mint.logEvent("SendSMSCard Selected with 0 contacts");
        } else if ( smsSettings.quickContacts.size() == 1 ){
            // With exactly one contact, the first array element is that contact.
            ContactsHelper.AWContact contact = (ContactsHelper.AWContact) smsSettings.quickContacts.toArray()[0];
            Taxonomy taxonomy = Taxonomy.getTaxonomy(c);
            Analytics.recordABTestEvent("EnteredSMSTaxonomy");
            

            QuickMessageController quickMessageController = 
                    new QuickMessageController(taxonomy.getRootMessages(),
                            null, 
                            contact.getPhoneNumber(),
                            contact.getDisplayName(),
                            this,
                        new Taxonomy.UserBehaviorStats(false, firstSendSMSLaunch));
            // Passing this as listener above makes this card's onMessageSent and
            // onMessageDismissed run when the message flow ends.
            ControllerStack.pushController(c, quickMessageController, true);
        
        } else {
            SelectContactController contactController = new SelectContactController(c, smsSettings, this, firstSendSMSLaunch);
            ControllerStack.pushController(c, contactController, true);
        }
    }

    @Override
    public void onMessageSent(Context ctx, Taxonomy.Node sentTaxonomyNode) {
        // Pops every controller above the watchface, whether the flow opened the message
        // controller alone or the contact list first.
        ControllerStack.popToController(ctx, watchface.getControllerId(), false);
    }
    @Override
    public void onMessageDismissed(Context ctx) {
        ControllerStack.popToController(ctx, watchface.getControllerId(), false);
    }


}
