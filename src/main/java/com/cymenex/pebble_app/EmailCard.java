/*
 * Shows the first email of an EmailUseCase, with its unread count, as a message card; selecting it
 * opens an EmailController on a white color scheme that pages through recent email.
 */
package com.cymenex.pebble_app;

import android.content.Context;

import com.cymenex.UIStructs.Color;
import com.cymenex.UIStructs.ControllerStack;
import com.cymenex.models.EmailUseCase;
import com.cymenex.pebble.ColorScheme;

public class EmailCard extends MessageCard {

    EmailUseCase emailUseCase;

    public EmailCard(ColorScheme colorScheme, EmailUseCase emailUseCase, Watchface watchface) {
        super(colorScheme, watchface, emailUseCase.getFirstEmail().sender, emailUseCase.getFirstEmail().subject, emailUseCase.getUnreadCount());

        this.emailUseCase = emailUseCase;
    }

    @Override
    public String getIconUri() {
        return "home-email.png";
    }

    @Override
    public void onSelected(Context c) {

        EmailController emailController = new EmailController(c, new ColorScheme(Color.WHITE), emailUseCase);
        ControllerStack.pushController(c, emailController, true);
    }

    @Override
    public String getUnreadCountString() {
        // Counts above 25 are capped, so 26 shows "25+" while 25 shows "25".
        return unreadCount > 25 ? "25+" : unreadCount.toString();
    }
}
