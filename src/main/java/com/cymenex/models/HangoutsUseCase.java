/*
 * Hangouts form of the instant message use case: it builds the watch card, wraps each message in a
 * notification with its reply tree, names the source and analytics label, and reads its on/off
 * switch from the user's Hangouts notification settings.
 */
package com.cymenex.models;

import android.content.Context;

import com.cymenex.background.CymenexService;
import com.cymenex.pebble.ColorScheme;
import com.cymenex.pebble_app.Card;
import com.cymenex.pebble_app.HangoutsCard;
import com.cymenex.pebble_app.PebbleManager;
import com.cymenex.pebble_app.Watchface;
import com.cymenex.settings.AWUserSettings;
import com.splunk.mint.Mint;

public class HangoutsUseCase extends InstantMessageUseCase {

    public HangoutsUseCase(CymenexService service) {
        super(service);
    }

    @Override
    public String getAnalyticsName() {
        return "hangouts_message";
    }

    @Override
    protected Card createCard(Context ctx, ColorScheme colorScheme, Watchface watchface) {
        Card card = null;
        // Returns null when there are no unread messages and logs that event, so callers must
        // handle a missing card.
        if (getUnreadCount() > 0) {
            card = new HangoutsCard(ctx, colorScheme, this, watchface);
        }
        else {
            Mint.logEvent("Hangouts Usecase Without Messages");
        }
        return card;
    }

    @Override
    protected Notification createNotification(ReceivedMessage msg) {
        // Assumes every message routed here is a HangoutsMessage; any other type fails the cast.
        return new HangoutsNotification((HangoutsMessage) msg, this.getRepliesRootNode(cymenexService));
    }

    @Override
    protected PebbleManager.Source getNewMessageSource() {
        return PebbleManager.Source.NEW_HANGOUTS_MESSAGE;
    }

    @Override
    public boolean areNotificationsEnabled() {
        return AWUserSettings.getNotificationSettings().hangoutsSettings.enabled;
    }
}
