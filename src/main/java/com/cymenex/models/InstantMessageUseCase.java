/*
 * Shared state and flow for watch-facing instant message use cases: an ordered list of unread
 * messages, the notifications waiting to be pushed, and the canned replies offered for them. New
 * messages enter through messagesReceived, which can fold Hangouts copies into matching SMS, moves
 * urgent messages to the front, queues one notification per message and tells the PebbleManager.
 * markMessageRead and clearMessages take messages out again and also report the change. Subclasses
 * supply the notification type, source tag, analytics name and enable switch.
 */
package com.cymenex.models;

import android.content.Context;
import android.os.Build;
import android.provider.Telephony;

import com.cymenex.background.CymenexService;
import com.cymenex.pebble_app.PebbleManager;
import com.cymenex.settings.AWUserSettings;
import com.cymenex.util.AWException;

import java.util.ArrayList;

public abstract  class InstantMessageUseCase extends UseCase {
    /**
     * Every reply offered on the watch: the driving or meeting replies first, then the general
     * ones.
     */
    public ArrayList<String> cannedResponses = new ArrayList<>();
    protected ArrayList<Notification> notifications = new ArrayList<>();
    protected ArrayList<ReceivedMessage> messages = new ArrayList<>();
    protected CymenexService cymenexService;
    /**
     * Holds only the driving or meeting replies; these alone feed the reply taxonomy root.
     */
    protected ArrayList<String> contextualResponses = new ArrayList<>();
    private boolean hasUrgentMessage = false;

    @Override
    protected boolean cacheCard(){
        return false;
    }

    public InstantMessageUseCase(CymenexService service) {
        this.cymenexService = service;
        setCannedResponses(false, false);
    }

    protected void setCannedResponses(boolean isDriving, boolean isInMeeting) {
        try {
            contextualResponses.clear();
            cannedResponses.clear();

            // Driving takes precedence, so if both flags are set the meeting replies are not
            // added. The general replies are appended in every branch. An exception from settings
            // is logged and keeps whatever was already added, which may be nothing.
            if (isDriving && AWUserSettings.getResponsesSMS().drivingResponses != null) {
                cannedResponses.addAll(AWUserSettings.getResponsesSMS().drivingResponses);
                contextualResponses.addAll(AWUserSettings.getResponsesSMS().drivingResponses);
            }
            else if (isInMeeting && AWUserSettings.getResponsesSMS().meetingResponses != null) {
                cannedResponses.addAll(AWUserSettings.getResponsesSMS().meetingResponses);
                contextualResponses.addAll(AWUserSettings.getResponsesSMS().meetingResponses);
            }
            cannedResponses.addAll(AWUserSettings.getResponsesSMS().generalResponses);
        } catch (Exception e) {
            AWException.log(e);
        }
    }

    public void handleServerSyncData(ServerSyncData syncData) {
        // Missing sync data or a missing user state falls back to the general replies only.
        if (syncData == null || syncData.userState == null) {
            setCannedResponses(false, false);
        }
        else {
            setCannedResponses(syncData.userState.driving, syncData.userState.inMeeting);
        }
    }

    /**
     * Sorts the list in place, and non-urgent items also keep their relative order.
     */
    protected void sortByHasUrgent(ArrayList<ReceivedMessage> messagesToSort) {
        //Move any messages marked urgent to the front of the list
        ArrayList<ReceivedMessage> urgentMessages = new ArrayList<>();

        // Walks backwards so remove(i) never shifts unvisited items. Urgent items keep their order:
        // [A(u), B, C(u)] becomes [A, C, B].
        for (int i = messagesToSort.size() - 1; i >= 0; i--) {
            if (messagesToSort.get(i).isUrgent()) {
                urgentMessages.add(0, messagesToSort.remove(i));
            }
        }
        if (urgentMessages.size() > 0) {
            messagesToSort.addAll(0, urgentMessages);
        }
    }

    public int getNotificationCount() {
        return notifications.size();
    }
    public ArrayList<Notification> getNotifications() {
        return notifications;
    }
    /**
     * Hands over the current list and starts a new empty one, so later additions never reach the
     * caller's list.
     */
    public ArrayList<Notification> transferNotifications() {
        ArrayList<Notification> rv = notifications;
        notifications = new ArrayList<>();
        return rv;
    }
    public void clearNotifications() {
        //TODO: dismiss them on the phone too?
        notifications.clear();
    }
    public ArrayList<String> getCannedResponses() {
        return this.cannedResponses;
    }
    public Taxonomy.Node getRepliesRootNode(Context ctx) {
        Taxonomy taxonomy = Taxonomy.getTaxonomy(ctx);
        return taxonomy.getRootReplies(contextualResponses);
    }

    public boolean isExpired() {
        return messages.size() == 0;
    }

    public void messagesReceived(ArrayList<ReceivedMessage> incoming) {
        // Duplicate folding runs only before KitKat or when the default SMS app is
        // com.google.android.talk. A Hangouts message matches an SMS with identical text whose
        // timestamp differs by under 30,000 ms. For example, an SMS at 1,000,000 and a Hangouts
        // copy at 1,020,000 differ by 20,000, so the SMS takes the Hangouts delete intent and the
        // copy is dropped from incoming.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT ||
                "com.google.android.talk".equals(Telephony.Sms.getDefaultSmsPackage(cymenexService))) {
            ArrayList<ReceivedMessage> smsMessages = cymenexService.getPebbleManager().getSmsUseCase().getMessages();

            for (int i = incoming.size() - 1; i >= 0; i--) {
                ReceivedMessage itNewMessage = incoming.get(i);
                if (itNewMessage.getClass().equals(HangoutsMessage.class)) {
                    for (int j = smsMessages.size() - 1; j >= 0; j--) {
                        ReceivedMessage itSms = smsMessages.get(j);
                        if (itSms.getMessage().equals(itNewMessage.getMessage()) && Math.abs(itSms.getTimestamp() - itNewMessage.getTimestamp()) < 30 * 1000) {
                            try {
                                ((ReceivedSms) itSms).setMarkReadIntent(((HangoutsMessage) itNewMessage).getDeleteIntent());
                                // Only drop the Hangouts message itself, even if several SMS match it
                                if (incoming.get(i) == itNewMessage) {
                                    incoming.remove(i);
                                }
                            }
                            catch (Exception e) {
                                // If the stored message is not a ReceivedSms, the cast throws;
                                // that is logged and the Hangouts message stays in incoming.
                                AWException.log(e);
                            }
                        }
                    }
                }
            }
        }

        // When every message was folded into an SMS, nothing is added and neither the
        // PebbleManager update nor onNewMessages runs.
        if (incoming.size() != 0) {
            //Add all our new messages to our list
            this.messages.addAll(0, incoming);
            sortByHasUrgent(this.messages);
            sortByHasUrgent(incoming);

            // Iterating backwards while inserting at index 0 leaves the notifications in the same
            // order as the sorted incoming list, ahead of older ones: incoming [A, B] yields [A,
            // B, ...].
            for (int i = incoming.size() - 1; i >= 0; i--) {
                ReceivedMessage  message = incoming.get(i);
                //TODO: if already unread, skip it
                Notification notification = createNotification(message);
                this.getNotifications().add(0, notification);
            }
            cymenexService.getPebbleManager().onUseCaseChanged(cymenexService, this, getNewMessageSource());
            onNewMessages();
        }
    }

    protected void onNewMessages() {
        return;
    }

    public void clearMessages() {
        if (this.messages.size() > 0) {
            this.messages.clear();
            this.clearNotifications();
            cymenexService.getPebbleManager().onUseCaseChanged(cymenexService, this, PebbleManager.Source.USER_INTERACTION);
        }
    }

    public void markMessageRead(Context c, ReceivedMessage message) {
        message.markRead(c);
        for (int i = getNotificationCount() - 1; i >= 0; i--) {
            Notification notification = getNotifications().get(i);
            // Notifications match by reference to the message object, and other notification types
            // are never removed here.
            if ((notification.getClass() == SMSNotification.class && ((SMSNotification) notification).getSmsData() == message) ||
                    (notification.getClass() == HangoutsNotification.class && ((HangoutsNotification) notification).getHangoutsMessage() == message)) {
                getNotifications().remove(i);
            }
        }

        // Removes the first message equal to this one by value, which is not the reference
        // identity used in the loop above.
        messages.remove(message);

        cymenexService.getPebbleManager().onUseCaseChanged(c, this, PebbleManager.Source.USER_INTERACTION);
    }

    public int getUnreadCount() {
        return this.messages.size();
    }
    public ArrayList<ReceivedMessage> getMessages() {
        return this.messages;
    }

    protected abstract PebbleManager.Source getNewMessageSource();
    protected abstract Notification createNotification(ReceivedMessage msg);
    public abstract boolean areNotificationsEnabled();
    public abstract String getAnalyticsName();
}
