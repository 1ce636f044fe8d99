/*
 * Lays out a message card: the sender along the top, a "1/N" unread counter at its right end when
 * there are several unread messages, and the body below in a font chosen by its length.
 */
package com.cymenex.pebble_app;

import com.cymenex.UIStructs.Rect;
import com.cymenex.UIStructs.TextLayer;
import com.cymenex.pebble.ColorScheme;

public abstract class MessageCard extends Card {

    String sender;
    Integer unreadCount;

    public MessageCard(ColorScheme colorScheme, Watchface watchface, String sender, String body, int unreadCount) {
        super(colorScheme, watchface);
        this.sender = sender;
        this.unreadCount = unreadCount;

        if (body == null) {
            body = "";
        }

        final int MAX_BODY_LEN = 70;
        // A null body becomes empty, and a body longer than 70 characters is cut to its first 70.
        if (body.length() > MAX_BODY_LEN) {
            body = body.substring(0, MAX_BODY_LEN);
        }

        int yPos = 0;
        // The counter appears only for two or more unread messages; with 1 or 0 only the sender is
        // shown.
        boolean showCount = unreadCount > 1;
        int textWidth = 134;
        int senderWidth = textWidth;
        int countWidth = 35;

        if (showCount) {
            // With a counter the sender narrows to 99, so 5+99 = 104 is where the counter starts,
            // and 104+35 = 139 matches the full-width right edge, 5+134.
            senderWidth = 99;
        }

        TextLayer senderLayer = new TextLayer(new Rect(5, yPos, senderWidth, 20), TextLayer.Font.GOTHIC_14, sender);
        colorScheme.apply(senderLayer);
        addChild(senderLayer);

        if (showCount) {
            TextLayer countLayer = new TextLayer(new Rect(104, yPos, countWidth, 15), TextLayer.Font.GOTHIC_14, "1/" + getUnreadCountString());
            colorScheme.apply(countLayer);
            countLayer.setTextAlignment(TextLayer.TextAlignment.RIGHT);
            addChild(countLayer);
        }

        yPos += 15;

        TextLayer.Font font;

        // Over 30 characters gets the smaller font, e.g. a 45-character body uses GOTHIC_18_BOLD
        // and a 20-character body uses GOTHIC_24_BOLD.
        if (body.length() > 30) {
            font = TextLayer.Font.GOTHIC_18_BOLD;
        } else {
            font = TextLayer.Font.GOTHIC_24_BOLD;
        }

        TextLayer bodyLayer = new TextLayer(new Rect(5, yPos, textWidth, 64), font, body);
        colorScheme.apply(bodyLayer);
        addChild(bodyLayer);
    }

    @Override
    public String getWatchfaceIconText() {
        return getUnreadCountString();
    }

    public String getUnreadCountString() {
        return unreadCount.toString();
    }
}
