/*
 * Shows a composed SMS for confirmation, with a "To" header, the full message and an overlay menu.
 * UP opens the composer on the phone, SELECT sends through SMSUtils, and DOWN either dismisses or,
 * on watch app version 19 and above, pushes a QuickMessageController for additions. Results reach
 * the MessageActionListener. tookAction lets onPopped report visits that ended without an action.
 */
package com.cymenex.pebble_app;

import android.content.Context;

import com.cymenex.UIStructs.Color;
import com.cymenex.UIStructs.Controller;
import com.cymenex.UIStructs.ControllerStack;
import com.cymenex.UIStructs.InputEvent;
import com.cymenex.UIStructs.PushLoadingWindowAction;
import com.cymenex.UIStructs.Rect;
import com.cymenex.UIStructs.TextLayer;
import com.cymenex.UIStructs.Window;
import com.cymenex.background.CymenexService;
import com.cymenex.models.Taxonomy;
import com.cymenex.pebble.ColorScheme;
import com.cymenex.pebble.OverlayMenu;
import com.cymenex.pebble.OverlayMenuItem;
import com.cymenex.pebble.WindowPoppedInMessage;
import com.cymenex.settings.AWSettings;
import com.cymenex.util.Analytics;
import com.cymenex.util.SMSUtils;

import java.util.ArrayList;

public class MessageConfirmationController extends Controller {
    private String phoneNumber;
    private String recipientName;

    Taxonomy.Node taxonomyNode;

    private MessageActionListener listener;

    /**
     * Every menu item sets this in onSelected; onPopped checks it.
     */
    private boolean tookAction = false;
    /**
     * The reference is kept as passed, so flags and counters set here are shared with SMSUtils and
     * with any QuickMessageController pushed from the additions item.
     */
    private Taxonomy.UserBehaviorStats stats;

    public MessageConfirmationController(Context c, String phoneNumber, String recipientName, Taxonomy.Node taxonomyNode,
            MessageActionListener listener, Taxonomy.UserBehaviorStats stats) {

        this.phoneNumber = phoneNumber;
        this.recipientName = recipientName;
        this.taxonomyNode = taxonomyNode;
        this.listener = listener;
        this.stats = stats;

        createWindow(c);
    }

    private void popToRoot(Context c, boolean animate) {
        ControllerStack.popToController(c, (CymenexService.getInstance().getPebbleManager().getWatchface()).getControllerId(), animate);
    }

    private void createOverlayMenu(final Context c, Window win) {
        ArrayList<OverlayMenuItem> menuItems = new ArrayList<OverlayMenuItem>();

        //Open on phone
        PushLoadingWindowAction openOnPhoneLoadingScreenAction = new PushLoadingWindowAction(null,
                false, "Opened SMS App", "large-phone.png", false);

        OverlayMenuItem openOnPhoneItem = new OverlayMenuItem("actions-phone-inverted.png", InputEvent.ButtonId.UP, openOnPhoneLoadingScreenAction) {
            @Override
            public void onSelected() {
                tookAction = true;
                stats.openedOnPhone = true;
                // Sends the accumulated taxonomy text to the phone's composer, then tells the
                // listener, if any, that the watch flow was dismissed.
                SMSUtils.openMessageComposerOnPhone(c, phoneNumber, taxonomyNode.getAccumulated());

                if (listener != null) {
                    listener.onMessageDismissed(c);
                }

                Analytics.trackPebbleEvent("Open Composed SMS On Phone", SMSUtils.createAnalyticsEventProperties(taxonomyNode, stats));
            }
        };
        menuItems.add(openOnPhoneItem);

        //Send SMS message
        PushLoadingWindowAction sendLoadingScreenAction = new PushLoadingWindowAction(null, false,
                stats.reply ?  "Reply Sent" : "Message Sent",
                stats.reply ? "large-reply-sent.png" : "large-message-sent.png", false);

        // The loading action above reads stats.reply once, when the menu is built, to pick "Reply
        // Sent" or "Message Sent" and the matching image. The A/B-test event is recorded and
        // flushed before sendSMS, which receives the listener.
        OverlayMenuItem sendMessageItem = new OverlayMenuItem("actions-send-sms-inverted.png", InputEvent.ButtonId.SELECT, sendLoadingScreenAction) {
            @Override
            public void onSelected() {
                tookAction = true;

                Analytics.recordABTestEvent("SentSMS");
                Analytics.flushABTests();

                SMSUtils.sendSMS(c, phoneNumber, taxonomyNode, stats, listener);
            }
        };
        menuItems.add(sendMessageItem);

        // Below version 19, DOWN gets a plain dismiss item; from 19 on it gets the additions item,
        // so exactly one DOWN item is added.
        if (AWSettings.getCurrentPebbleAppVersion(c) < 19) {
            //Dismiss taxonomy
            OverlayMenuItem dismissItem = new OverlayMenuItem("actions-dismiss-inverted.png", InputEvent.ButtonId.DOWN, null) {
                @Override
                public void onSelected() {

                    Analytics.trackPebbleEvent("Send Quick Message Dismiss Action", SMSUtils.createAnalyticsEventProperties(taxonomyNode, stats));
                    tookAction = true;

                    if (listener != null) {
                        listener.onMessageDismissed(c);
                    }
                }
            };
            menuItems.add(dismissItem);
        } else {
            //Additions taxonomy
            OverlayMenuItem additionsItem = new OverlayMenuItem("actions-plus-inverted.png", InputEvent.ButtonId.DOWN, null) {
                @Override
                public void onSelected() {
                    tookAction = true;

                    Analytics.trackPebbleEvent("Quick Message Addition Action", SMSUtils.createAnalyticsEventProperties(taxonomyNode, stats));
                    stats.openedAdditions = true;

                    // All QuickMessageControllers in the stack are popped first. The new one gets
                    // an additions node built from this node, and the same recipient, listener and
                    // stats.
                    ControllerStack.popControllersInStack(c, ControllerStack.getAllControllersOfType(QuickMessageController.class));

                    QuickMessageController quickMessageController = new QuickMessageController(taxonomyNode.createAdditionsNode(), "+", phoneNumber, recipientName, listener, stats);
                    ControllerStack.pushController(c, quickMessageController, true);
                }
            };
            menuItems.add(additionsItem);
        }


        //Add the overlay menu that contains the above actions
        ColorScheme colorScheme = new ColorScheme(Color.BLACK);
        OverlayMenu overlayMenu = new OverlayMenu(menuItems, colorScheme, win, false, true);
        win.addLayer(overlayMenu.getRootLayer());
    }

    public void createWindow(Context c) {
        Window w = new Window();
        w.setBackgroundColor(Color.WHITE);
        w.setFullscreen(false);

        // The header spans the full 124 units, centred. The message starts at y=22, just under the
        // 20-unit header, and is inset 5 units on each side (5+114 = 119).
        TextLayer senderLayer = new TextLayer(new Rect(0, 0, 124, 20), TextLayer.Font.GOTHIC_18, "To " +
                recipientName);
        senderLayer.setTextColor(Color.BLACK);
        senderLayer.setTextAlignment(TextLayer.TextAlignment.CENTER);
        w.addLayer(senderLayer);

        TextLayer messageLayer = new TextLayer(new Rect(5, 22, 114, 146), TextLayer.Font.GOTHIC_24_BOLD,
                taxonomyNode.getFullMessage());
        messageLayer.setTextColor(Color.BLACK);
        w.addLayer(messageLayer);

        createOverlayMenu(c, w);

        setWindow(w);
    }

    @Override
    public void onPushed(Context c) {
        super.onPushed(c);
        // Incremented before tracking, so the event carries the updated view count.
        stats.numMessageConfirmationViews++;

        Analytics.trackPebbleEvent("Showing MessageConfirmationController", SMSUtils.createAnalyticsEventProperties(taxonomyNode, stats));
    }

    @Override
    public void onPopped(Context c, WindowPoppedInMessage poppedInMessage) {
        super.onPopped(c, poppedInMessage);

        // A bounce is logged only when the screen is left without choosing any item.
        if (!tookAction) {
            Analytics.trackPebbleEvent("Bounced MessageConfirmationController", SMSUtils.createAnalyticsEventProperties(taxonomyNode, stats));
        }
    }

    /**
     * InstantMessagePage implements this. Open-on-phone and dismiss call onMessageDismissed, and
     * the listener is handed to SMSUtils.sendSMS and to new QuickMessageControllers.
     */
    public interface MessageActionListener {
        void onMessageSent(Context c, Taxonomy.Node sentTaxonomyNode);
        void onMessageDismissed(Context c);
    }
}
