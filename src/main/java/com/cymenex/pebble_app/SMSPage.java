/*
 * One SMS page in a multi-page scroller, with an overlay menu. Up opens the SMS on the phone,
 * select marks it read or dismisses it, and down opens the reply taxonomy. The page serves as the
 * listener for the QuickMessageController it pushes. When a reply is sent it marks the message
 * read, pops back to the scroller and advances. When the reply is dismissed it only pops back.
 * messageData, actionPath and multiPageScrollController come from the superclass and are shared by
 * all these paths.
 */
package com.cymenex.pebble_app;

import android.content.Context;

import com.cymenex.UIStructs.Color;
import com.cymenex.UIStructs.ControllerStack;
import com.cymenex.UIStructs.InputEvent;
import com.cymenex.UIStructs.PushLoadingWindowAction;
import com.cymenex.UIStructs.Window;
import com.cymenex.models.ReceivedMessage;
import com.cymenex.models.ReceivedSms;
import com.cymenex.models.SMSUseCase;
import com.cymenex.models.Taxonomy;
import com.cymenex.pebble.ColorScheme;
import com.cymenex.pebble.OverlayMenu;
import com.cymenex.pebble.OverlayMenuItem;
import com.cymenex.settings.AWSettings;
import com.cymenex.util.AWException;
import com.cymenex.util.Analytics;
import com.cymenex.util.SMSUtils;

import java.util.ArrayList;

import org.json.JSONObject;

public class SMSPage extends InstantMessagePage {
    String senderDisplayName;
    
    public SMSPage(Context c, SMSUseCase smsUseCase, ReceivedSms smsData, Taxonomy.Node taxonomyRootNode, String actionPath) {
        super(c, actionPath, smsData, taxonomyRootNode);
        // smsUseCase stays null until the superclass constructor has returned.
        this.smsUseCase = smsUseCase;
    }
    
    @Override
    public String getAnalyticsName() {
        return "SMS";
    }
    
    @Override
    public String getSenderDisplayName() {
        return senderDisplayName;
    }

    @Override
    public String getIconUrl() {
        return "home-sms-inverted.png";
    }
    
    @Override
    public void setMessage(Context c, ReceivedMessage message) {
        // A contact name is used when one is found, otherwise the raw phone number. A null message
        // gives an empty sender name.
        messageData = message;
        ReceivedSms sms = (ReceivedSms) message;
        if (sms != null) {
            senderDisplayName = SMSUtils.getContactName(c, sms.phoneNumber);
            senderDisplayName = (senderDisplayName != null) ? senderDisplayName : sms.phoneNumber;
        } else {
            senderDisplayName = "";
        }
    }
    
    SMSUseCase smsUseCase;
    
    /**
     * Sends a "Mark SMS Read" event with the given tag and action path. The message is then marked
     * read in the use case even if the analytics step failed, because that call sits after the
     * catch.
     */
    private void markRead(Context ctx, String analyticsTag) {
        JSONObject eventProperties = new JSONObject();
        try {
            eventProperties.put("user_action", analyticsTag);
            eventProperties.put("action_path", actionPath);
            Analytics.trackPebbleEvent("Mark SMS Read", eventProperties);
            Analytics.flush();
        } catch (Exception e) {
            AWException.log(e);
        }

        smsUseCase.markMessageRead(ctx, messageData);
    }
    
    @Override
    public void onCreate(final Context ctx, Window win) { 
        ArrayList<OverlayMenuItem> menuItems = new ArrayList<OverlayMenuItem>();
        
        // messageData must be a non-null ReceivedSms here, since canMarkRead is called on it
        // directly.
        final ReceivedSms sms = (ReceivedSms) messageData;

        String dismissActionIcon, dismissLargeIcon, dismissActionName;
        InputEvent.ButtonId quickReplyButtonId;
        // Readable messages are labelled "Marked Read". Others are labelled "Dismissed", and use
        // the dismiss images only when the watch app version is 13 or higher. Reply stays on DOWN
        // in both cases.
        if (sms.canMarkRead()) {
            dismissActionName = "Marked Read";
            dismissActionIcon = "actions-mark-read-inverted.png";
            dismissLargeIcon = "large-mark-read.png";
            quickReplyButtonId = InputEvent.ButtonId.DOWN;
        } else {
            dismissActionName = "Dismissed";
            if (AWSettings.getCurrentPebbleAppVersion(ctx) >= 13) {
                dismissActionIcon = "actions-dismiss-inverted.png";
                dismissLargeIcon = "large-dismiss.png";
            } else {
                dismissActionIcon = "actions-mark-read-inverted.png";
                dismissLargeIcon = "large-mark-read.png";
            }
            quickReplyButtonId = InputEvent.ButtonId.DOWN;
        }
        
        PushLoadingWindowAction openOnPhoneLoadingScreenAction = new PushLoadingWindowAction(null, false, "Opened SMS App", "large-phone.png", false);
        OverlayMenuItem openOnPhoneItem = new OverlayMenuItem("actions-phone-inverted.png", InputEvent.ButtonId.UP, openOnPhoneLoadingScreenAction) {
            @Override
            public void onSelected() { 
                sms.openOnPhone(ctx);
                // After handing the message to the phone, the scroller moves to the next page, or
                // closes if there is none.
                multiPageScrollController.gotoNextPageOrClose(ctx);
                
                                try {
                                    JSONObject eventProperties = new JSONObject();
                                    eventProperties.put("action_path", actionPath);
                                    Analytics.incrementSuperProperty(ctx, "Total Num SMS Actions", 1);
                                    Analytics.incrementSuperProperty(ctx, "Total Num IM Actions", 1);
                                    Analytics.trackPebbleEvent("Open SMS On Phone", eventProperties);
                                } catch (Exception e) {
                                    AWException.log(e);
                                }
            }
        };
        menuItems.add(openOnPhoneItem);
        
        // This loading screen has no event of its own; it is shown when the SELECT overlay item is
        // chosen.
        PushLoadingWindowAction markReadLoadingScreenAction = new PushLoadingWindowAction(null, false, dismissActionName, dismissLargeIcon, false);
        OverlayMenuItem markReadItem = new OverlayMenuItem(dismissActionIcon, InputEvent.ButtonId.SELECT, markReadLoadingScreenAction) {
            @Override
            public void onSelected() { 
                            Analytics.incrementSuperProperty(ctx, "Total Num SMS Actions", 1);
                            Analytics.incrementSuperProperty(ctx, "Total Num IM Actions", 1);
                // Counters are bumped before markRead, so they rise even if the read-marking
                // fails.
                markRead(ctx, "mark_read");
                multiPageScrollController.gotoNextPageOrClose(ctx);
            }
        };
        menuItems.add(markReadItem);
        
        // The reply item shows "Fetching..." while the taxonomy menu is being pushed.
        PushLoadingWindowAction loadingScreenAction = new PushLoadingWindowAction(null, true, "Fetching...", null, false);
        OverlayMenuItem quickReplyItem = new OverlayMenuItem("actions-reply-inverted.png", quickReplyButtonId, loadingScreenAction) {
            @Override
            public void onSelected() { 
                showQuickReplyController(ctx);
            }
        };
        menuItems.add(quickReplyItem);
        
        ColorScheme colorScheme = new ColorScheme(Color.BLACK);
        win.addLayer(new OverlayMenu(menuItems, colorScheme, win, true, false).getRootLayer());
    }
    
    public void showQuickReplyController(Context ctx) {
        JSONObject eventProperties = new JSONObject();
        try {
            eventProperties.put("action_path", actionPath);
        } catch (Exception e) {
            AWException.log(e);
        }

        final ReceivedSms sms = (ReceivedSms) messageData;
        Analytics.recordABTestEvent("EnteredSMSTaxonomy");
        // The second stats flag is true only on the first ever opening, since the stored flag is
        // set right after and stays set.
        QuickMessageController quickReplyController = new QuickMessageController(taxonomyRootNode, null, sms.phoneNumber, this.senderDisplayName, this, new Taxonomy.UserBehaviorStats(true, !AWSettings.getHasOpenedSMSReplyController(ctx)));
        AWSettings.setHasOpenedSMSReplyController(ctx);
        // Pushes with storedContext rather than the ctx argument.
        ControllerStack.pushController(storedContext, quickReplyController, true);
        Analytics.trackPebbleEvent("Show SMS Quick Replies", eventProperties);
        Analytics.flush();
    }
    
    @Override
    public void onMessageSent(Context ctx, Taxonomy.Node sentTaxonomyNode) { //Called by the quick reply SMS taxonomy via MessageActionListener
        // Tagged "quick_reply" so sent replies can be told apart from the manual mark-read in
        // analytics.
        markRead(ctx, "quick_reply");
        // Removes every controller above the scroller (the taxonomy menus and any confirmation)
        // before advancing to the next page.
        ControllerStack.popToController(ctx, multiPageScrollController.getControllerId(), false);
        multiPageScrollController.gotoNextPageOrClose(ctx);
        Analytics.flush();
    }
    
    @Override
    public void onMessageDismissed(Context ctx) {
        // A dismissed reply returns to this page without marking the message read or advancing.
        ControllerStack.popToController(ctx, multiPageScrollController.getControllerId(), true);
    }
}
