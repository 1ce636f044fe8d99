package com.cymenex.models;

import android.content.Context;

import com.cymenex.background.CymenexService;
import com.cymenex.pebble.ColorScheme;
import com.cymenex.pebble_app.Card;
import com.cymenex.pebble_app.EmailCard;
import com.cymenex.pebble_app.PebbleManager;
import com.cymenex.pebble_app.QuickActionMap;
import com.cymenex.pebble_app.Watchface;
import com.splunk.mint.Mint;

import java.util.ArrayList;
import java.util.List;

/**
 * Unread e-mail of all accounts, newest first, as the mail service reports it, with one
 * notification per newly arrived e-mail.
 */
public class EmailUseCase extends UseCase {
    protected CymenexService cymenexService;
    protected ArrayList<EmailData> emails = new ArrayList<>();
    protected ArrayList<Notification> notifications = new ArrayList<>();

    public EmailUseCase(CymenexService service) {
        this.cymenexService = service;
    }

    @Override
    protected boolean cacheCard() {
        return false;
    }

    /**
     * Returns null when nothing is unread; callers must handle a null card.
     */
    @Override
    protected Card createCard(Context c, ColorScheme colorScheme, Watchface watchface) {
        Card card = null;
        if (getUnreadCount() > 0) {
            card = new EmailCard(colorScheme, this, watchface);
        }
        else {
            Mint.logEvent("Email Usecase Without Messages");
        }
        return card;
    }

    /**
     * Called by the mail service on the main thread with all unread mail and the part of it that
     * has just arrived. Only arrived mail is notified; notifications of mail that is no longer
     * unread are dropped. The watch is told only when the list changed.
     */
    public void emailsChanged(List<EmailData> unread, List<EmailData> arrived) {
        boolean changed = !emails.equals(unread);
        emails = new ArrayList<>(unread);

        for (int i = notifications.size() - 1; i >= 0; i--) {
            if (!emails.contains(((EmailNotification) notifications.get(i)).emailData)) {
                notifications.remove(i);
            }
        }

        // Backwards with insertion at 0 keeps the arrived order.
        for (int i = arrived.size() - 1; i >= 0; i--) {
            if (emails.contains(arrived.get(i))) {
                notifications.add(0, new EmailNotification(arrived.get(i), getQuickActionMap()));
            }
        }

        if (changed) {
            cymenexService.getPebbleManager().onUseCaseChanged(cymenexService, this,
                    arrived.isEmpty() ? PebbleManager.Source.USER_INTERACTION : PebbleManager.Source.NEW_EMAIL);
        }
    }

    public int getUnreadCount() {
        return emails.size();
    }

    /**
     * The newest unread e-mail, or null when there is none.
     */
    public EmailData getFirstEmail() {
        return emails.isEmpty() ? null : emails.get(0);
    }

    /**
     * The watch buttons' e-mail actions as the user set them.
     */
    public QuickActionMap getQuickActionMap() {
        QuickActionMap quickActionMap = new QuickActionMap();
        quickActionMap.setFromSettings();
        return quickActionMap;
    }

    public int getNotificationCount() {
        return notifications.size();
    }

    /**
     * Hands the current list to the caller and starts an empty one, so later changes never reach
     * the returned list.
     */
    public ArrayList<Notification> transferNotifications() {
        ArrayList<Notification> rv = notifications;
        notifications = new ArrayList<>();
        return rv;
    }
}
