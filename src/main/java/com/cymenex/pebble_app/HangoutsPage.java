/*
 * Shows one Hangouts message as a watch page and adds an overlay menu of actions: open on phone,
 * mark read, and quick reply when the sender has a phone number. Quick reply pushes a
 * QuickMessageController and passes this page along as its MessageActionListener, so the reply
 * flow comes back through onMessageSent or onMessageDismissed. markRead logs an analytics event,
 * then asks the HangoutsUseCase to mark messageData read. After an action,
 * multiPageScrollController moves on to the next page or closes.
 */
package com.cymenex.pebble_app;

import android.content.Context;

import com.cymenex.UIStructs.Color;
import com.cymenex.UIStructs.ControllerStack;
import com.cymenex.UIStructs.InputEvent;
import com.cymenex.UIStructs.PushLoadingWindowAction;
import com.cymenex.UIStructs.Window;
import com.cymenex.models.HangoutsMessage;
import com.cymenex.models.HangoutsUseCase;
import com.cymenex.models.ReceivedMessage;
import com.cymenex.models.Taxonomy;
import com.cymenex.pebble.ColorScheme;
import com.cymenex.pebble.OverlayMenu;
import com.cymenex.pebble.OverlayMenuItem;
import com.cymenex.settings.AWSettings;
import com.cymenex.util.AWException;
import com.cymenex.util.Analytics;

import java.util.ArrayList;

import org.json.JSONObject;

public class HangoutsPage extends InstantMessagePage {
    HangoutsUseCase hangoutsUseCase;
    /**
     * Set once in the constructor: the sender's name, else the phone number, else an empty string,
     * so getSenderDisplayName never returns null.
     */
    String senderDisplayName;

    public HangoutsPage(Context c, HangoutsUseCase hangoutsUseCase, HangoutsMessage hangoutsMessage, Taxonomy.Node cannedResponses, String actionPath) {
        // The superclass constructor calls the overridden setMessage before the fields below are
        // assigned, so setMessage must not depend on hangoutsUseCase or senderDisplayName.
        super(c, actionPath, hangoutsMessage, cannedResponses);
        this.hangoutsUseCase = hangoutsUseCase;
        senderDisplayName = hangoutsMessage.senderName == null ? hangoutsMessage.senderPhoneNumber : hangoutsMessage.senderName;
        senderDisplayName = senderDisplayName == null ? "" : senderDisplayName;
    }

    @Override
    public String getAnalyticsName() {
        return "Hangouts Message";
    }

    @Override
    public String getSenderDisplayName() {
        return senderDisplayName;
    }

    @Override
    public String getIconUrl() {
        return "home-hangouts-inverted.png";
    }

    /**
     * analyticsTag records which action led here: "mark_read" from the menu, "quick_reply" after a
     * sent reply. Analytics errors are caught and logged, so the use case call at the end still
     * runs.
     */
    private void markRead(Context ctx, String analyticsTag) {
        JSONObject eventProperties = new JSONObject();

        try {
            eventProperties.put("user_action", analyticsTag);
            eventProperties.put("action_path", actionPath);
            Analytics.trackPebbleEvent("Mark Hangouts Message Read", eventProperties);
            Analytics.flush();
        } catch (Exception e) {
            AWException.log(e);
        }

        hangoutsUseCase.markMessageRead(ctx, messageData);
    }

    @Override
    public void onCreate(final Context ctx, Window win) {
        ArrayList<OverlayMenuItem> menuItems = new ArrayList<OverlayMenuItem>();

        //Open on phone
        PushLoadingWindowAction openOnPhoneLoadingScreenAction = new PushLoadingWindowAction(null, false, "Opened Hangouts", "large-phone.png", false);

        // Each item is bound to one watch button: UP opens on phone, SELECT marks read and DOWN
        // starts a quick reply. Each item also gets a PushLoadingWindowAction carrying its caption
        // and image name.
        OverlayMenuItem openOnPhoneItem = new OverlayMenuItem("actions-phone-inverted.png", InputEvent.ButtonId.UP, openOnPhoneLoadingScreenAction) {
            @Override
            public void onSelected() {
                messageData.openOnPhone(ctx);
                // Opening on phone does not mark the message read; the page just advances.
                // Tracking runs after navigation, and its errors are only logged.
                multiPageScrollController.gotoNextPageOrClose(ctx);

                try {
                    JSONObject eventProperties = new JSONObject();
                    eventProperties.put("action_path", actionPath);
                    Analytics.incrementSuperProperty(ctx, "Total Num Hangouts Actions", 1);
                    Analytics.incrementSuperProperty(ctx, "Total Num IM Actions", 1);
                    Analytics.trackPebbleEvent("Open Hangouts On Phone", eventProperties);
                } catch (Exception e) {
                    AWException.log(e);
                }
            }
        };
        menuItems.add(openOnPhoneItem);


        //Mark as read
        PushLoadingWindowAction markReadLoadingScreenAction = new PushLoadingWindowAction(null, false, "Marked Read", "large-mark-read.png", false);

        OverlayMenuItem markReadItem = new OverlayMenuItem("actions-mark-read-inverted.png", InputEvent.ButtonId.SELECT, markReadLoadingScreenAction) {
            @Override
            public void onSelected() {
                Analytics.incrementSuperProperty(ctx, "Total Num Hangouts Actions", 1);
                Analytics.incrementSuperProperty(ctx, "Total Num IM Actions", 1);
                markRead(ctx, "mark_read");
                multiPageScrollController.gotoNextPageOrClose(ctx);
            }
        };
        menuItems.add(markReadItem);


        //Quick reply
        if (((HangoutsMessage)messageData).senderPhoneNumber != null) {
            PushLoadingWindowAction loadingScreenAction = new PushLoadingWindowAction(null, true, "Fetching...", null, false);

            OverlayMenuItem quickReplyItem = new OverlayMenuItem("actions-reply-inverted.png", InputEvent.ButtonId.DOWN, loadingScreenAction) {
                @Override
                public void onSelected() {
                    showQuickReplyController(ctx);
                }
            };
            menuItems.add(quickReplyItem);
        }


        //Add the overlay menu that contains the above actions
        ColorScheme colorScheme = new ColorScheme(Color.BLACK);
        OverlayMenu overlayMenu = new OverlayMenu(menuItems, colorScheme, win, true, false);
        win.addLayer(overlayMenu.getRootLayer());
    }

    public void showQuickReplyController(Context ctx) {
        JSONObject eventProperties = new JSONObject();

        try {
            eventProperties.put("action_path", actionPath);
        } catch (Exception e) {
            AWException.log(e);
        }

        String senderPhoneNumber = ((HangoutsMessage)messageData).senderPhoneNumber;

        // This page is passed as the listener. The first-use flag in UserBehaviorStats reads the
        // stored setting before setHasOpenedSMSReplyController runs below, so it is true only
        // until a reply controller has been opened once; swapping those steps would make it always
        // false. The push uses storedContext, captured at construction, not ctx.
        QuickMessageController quickReplyController = new QuickMessageController(taxonomyRootNode, null, senderPhoneNumber, senderDisplayName, this,
                new Taxonomy.UserBehaviorStats(true, !AWSettings.getHasOpenedSMSReplyController(ctx)));
        ControllerStack.pushController(storedContext, quickReplyController, true);
        AWSettings.setHasOpenedSMSReplyController(ctx);

        //Analytics
        Analytics.trackPebbleEvent("Show Hangouts Quick Replies", eventProperties);
        Analytics.flush();
    }

    @Override
    public void setMessage(Context c, ReceivedMessage message) {
        // Only replaces messageData; senderDisplayName keeps the value derived from the
        // constructor's message.
        messageData = message;
    }

    @Override
    public void onMessageSent(Context ctx, Taxonomy.Node sentTaxonomyNode) {
        // Sending a reply counts as reading the message. The reply counters are raised for both
        // the Hangouts and the IM totals.
        markRead(ctx, "quick_reply");
        Analytics.incrementSuperProperty(ctx, "Total Num Hangouts Actions", 1);
        Analytics.incrementPersistentProperty("Num Hangouts Quick Replies Sent", 1.0);
        Analytics.incrementSuperProperty(ctx, "Total Num IM Actions", 1);
        Analytics.incrementPersistentProperty("Num IM Quick Replies Sent", 1.0);
        Analytics.trackPebbleEvent("Sent Hangouts Quick Reply", new JSONObject());

        //Pop the controller and transition to the next message (or watchface if none)
        ControllerStack.popToController(ctx, multiPageScrollController.getControllerId(), false);
        // The pop above runs first and without animation, so gotoNextPageOrClose acts on the
        // scroll controller once it is back on top.
        multiPageScrollController.gotoNextPageOrClose(ctx);

        Analytics.flush();
    }

    @Override
    public void onMessageDismissed(Context ctx) {
        try {
            JSONObject eventProperties = new JSONObject();
            eventProperties.put("action_path", actionPath);
            Analytics.trackPebbleEvent("Send Message Dismissed", eventProperties);
        } catch (Exception e) {
            AWException.log(e);
        }

        // Returns to the scroll controller with animation. Unlike onMessageSent, it leaves the
        // message unread and stays on this page.
        ControllerStack.popToController(ctx, multiPageScrollController.getControllerId(), true);
    }
}
