/*
 * Tracks received text messages for the watch, building an SMS card only while unread messages
 * remain and one SMSNotification per message. When new messages arrive, a one-minute timer starts;
 * each tick calls updateSMSReadState, which asks SMSUtils whether each message has now been read
 * on the phone, drops the read ones along with their notifications and watch pages, and reports
 * the change to the PebbleManager. The timer reschedules itself while messages remain.
 * onSmsSystemNotification attaches the system's mark-read PendingIntent to messages whose
 * timestamps match. launchSmsAppOnUnlock opens a compose screen for a number and then clears the
 * stored messages.
 */
package com.cymenex.models;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.cymenex.UIStructs.ControllerStack;
import com.cymenex.background.CymenexService;
import com.cymenex.pebble.ColorScheme;
import com.cymenex.pebble.Page;
import com.cymenex.pebble.PebbleIO;
import com.cymenex.pebble_app.Card;
import com.cymenex.pebble_app.NotificationsController;
import com.cymenex.pebble_app.PebbleManager;
import com.cymenex.pebble_app.SMSCard;
import com.cymenex.pebble_app.SMSNotificationPage;
import com.cymenex.pebble_app.Watchface;
import com.cymenex.settings.AWUserSettings;
import com.cymenex.util.AWException;
import com.cymenex.util.SMSUtils;
import com.splunk.mint.Mint;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Extension of UseCase that holds/manages all text received information
 */
public class SMSUseCase extends InstantMessageUseCase
{

    public SMSUseCase(CymenexService cymenexService) {
        super(cymenexService);
    }

    /**
     * Opens the phone's SMS compose screen for the given number, trying the smsto: SENDTO intent
     * first and the generic SMS/MMS view intent only if that throws. If both fail, the error is
     * only logged.
     */
    public void launchSmsAppOnUnlock(String number)
    {
        try
        {

            String uri = "smsto:" + number;
            Intent smsIntent = new  Intent(Intent.ACTION_SENDTO, Uri.parse(uri));
            smsIntent.putExtra("compose_mode", true);
            // The intent is started from a service context rather than an activity, and Android
            // requires FLAG_ACTIVITY_NEW_TASK in that case.
            smsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            cymenexService.startActivity(smsIntent);
        }
        catch (Exception e)
        {
            try{
                // fall back to the generic SMS/MMS view intent
                Intent smsIntent = new Intent(Intent.ACTION_VIEW);
                smsIntent.setType("vnd.android-dir/mms-sms");
                smsIntent.putExtra("address", number);

                smsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                cymenexService.startActivity(smsIntent);
            }
            catch (Exception e2)
            {
                AWException.log(e2);
            }
        }

        // Runs after the launch attempt whether or not either intent succeeded.
        clearMessages();
    }




    @Override
    protected boolean cacheCard() {
        return false;
    }

    @Override
    protected Card createCard(Context ctx, ColorScheme colorScheme, Watchface watchface)
    {
        // Stays null when nothing is unread, so no SMS card is produced; that case is recorded as
        // a Mint event instead.
        SMSCard smsCard = null;

        if (getUnreadCount() > 0)
            smsCard = new SMSCard(ctx, colorScheme, this, watchface);
        else
            Mint.logEvent("SMS Usecase Without Messages");

        return smsCard;
    }

    @Override
    protected Notification createNotification(ReceivedMessage message)
    {
        // The cast requires every message handed to this use case to be a ReceivedSms. Reply
        // options for the notification come from getRepliesRootNode.
        return new SMSNotification((ReceivedSms)message, getRepliesRootNode(cymenexService));
    }

    @Override
    protected PebbleManager.Source getNewMessageSource()
    {
        return PebbleManager.Source.NEW_SMS;
    }

    @Override
    public boolean areNotificationsEnabled()
    {
        return AWUserSettings.getNotificationSettings().smsSettings.enabled;
    }

    @Override
    public String getAnalyticsName() {
        return "sms";
    }

    /**
     * Links the system notification's mark-read intent to the stored messages by time alone: every
     * message whose timestamp lies within 10 seconds of the notification's receives the same
     * intent. For example, a message at 1 000 000 ms and a notification at 1 008 000 ms differ by
     * 8000 ms, which is below 10000, so they match; a notification at 1 012 000 ms would not.
     */
    public void onSmsSystemNotification(PendingIntent markReadIntent, long timestamp)
    {
        Iterator<ReceivedMessage> itMessage = messages.iterator();
        while(itMessage.hasNext())
        {
            // first verify for SMS received at the same time
            ReceivedMessage message = itMessage.next();
            if(Math.abs(message.getTimestamp()-timestamp) < 10000){
                // it is possible to mark this message as read when is needed, by sending the intent
                ((ReceivedSms)message).setMarkReadIntent(markReadIntent);
            }
        }
    }

    // update sms read state, and add a timer for updating every minute
    Timer mTimer = new Timer();
    /**
     * Set before scheduling and cleared when the task fires, so onNewMessages never queues a
     * second task while one is pending.
     */
    boolean mRunningTimer = false;
    /**
     * Schedules a single run 60 s later on mTimer's background thread. That run rechecks the read
     * state and reschedules itself only while messages remain, so polling stops once the list is
     * empty.
     */
    private void startTimer()
    {
        mRunningTimer = true;
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                mRunningTimer = false;
                updateSMSReadState(cymenexService);
                if(messages.size()>0)
                    startTimer();
            }
        }, 60 * 1000);// 1 minute
    }

    @Override
    protected void onNewMessages() {
       // once a new message arrives start the timer if we weren't already
       if(!mRunningTimer)
            startTimer();
    }

    /**
     * Removes each stored message that SMSUtils reports as read, together with its SMSNotification
     * in the PebbleManager and the matching SMSNotificationPage in the first
     * NotificationsController on the stack. Then, if anything was removed, it pops or closes the
     * watch view or trims its pages, and reports the change with READ_SMS.
     */
    public void updateSMSReadState(Context c)
    {
        boolean update = false;

        // if the card needs to be removed, all notifications must be removed as well
        ArrayList<Page> readPages =new ArrayList<Page>();

        NotificationsController controller = (NotificationsController)
                ControllerStack.getFirstControllerOfType(NotificationsController.class);

        // Walks backwards so that remove(i) does not shift the indices still to be visited.
        for(int i = messages.size()-1; i>=0; i--)
        {
            ReceivedSms sms = (ReceivedSms)messages.get(i);
            if(SMSUtils.isSMSRead(c,sms.phoneNumber, sms.getMessage(), sms.getTimestamp()))
            {
                update = true;
                messages.remove(i);

                // delete notification associated with the current message
                try {
                    // Works on the list returned by getNotifications. The loop breaks right after
                    // its one removal, so removing inside the index loop skips no entries.
                    ArrayList<Notification> managerNotifications = cymenexService.getPebbleManager().getNotifications();
                    for(int j = 0; j<managerNotifications.size();j++)
                    {
                        if(managerNotifications.get(j) instanceof SMSNotification)
                        {
                            SMSNotification smsNotification = (SMSNotification)managerNotifications.get(j);
                            if(smsNotification.getSmsData().equals(sms))
                            {
                                managerNotifications.remove(j);
                                if(controller != null)
                                {
                                    ArrayList<Page> pages = controller.getPages();
                                    for(Page page : pages){
                                        if(page instanceof SMSNotificationPage){
                                            SMSNotificationPage smsPage = (SMSNotificationPage) page;
                                            if(smsPage.getSmsNotification().equals(smsNotification)) {
                                                // Only the first page showing this notification is
                                                // collected, because of the break that follows.
                                                readPages.add(smsPage);
                                                break;
                                            }
                                        }
                                    }
                                }
                                break;
                            }
                        }
                    }
                }
                catch (Exception e)
                {
                    AWException.log(e);
                }
            }
        }

        if(update)
        {
            // readPages is only filled when controller is non-null. If every page would go and the
            // controller is on top, it is popped, or the watch app is closed when nothing lies
            // beneath it. Otherwise the matching pages are removed through the controller.
            if(readPages.size()!=0)
            {
                ArrayList<Page> allPages = controller.getPages();
                // For example, with two pages both read and this controller on top, the whole view
                // goes. With three pages and two read, only those two are removed through
                // removePages.
                if(readPages.size() == allPages.size() && ControllerStack.getTopController().equals(controller))
                {
                    if(ControllerStack.getControllerUnderController(controller)==null)
                        PebbleIO.closeWatchApp(c);
                    else

                   ControllerStack.popController(cymenexService, true);
                }
                else
                    controller.removePages(c, readPages);
            }
            // Sent whenever at least one message was removed, even when no page changed.
            cymenexService.getPebbleManager().onUseCaseChanged(cymenexService, this, PebbleManager.Source.READ_SMS);
        }


    }

}
