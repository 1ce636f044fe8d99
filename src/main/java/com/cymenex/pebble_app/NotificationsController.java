/*
 * Shows a scrollable set of notification pages on the watch and manages how long they stay.
 * setPagesAndPush installs the pages and decides whether to nag from the first page's urgency. It
 * also registers a one-shot listener for any button click, pushes the controller and vibrates. On
 * push, either a repeating urgent vibration or an expiry timer starts; the first interaction or
 * page change stops nagging, and the first interaction moves the expiry to the longer interval.
 * Pages can be added or removed while shown. Popping or timing out reports to the listener once.
 */
package com.cymenex.pebble_app;

import android.content.Context;

import com.cymenex.AWHTTPClient;
import com.cymenex.UIStructs.Controller;
import com.cymenex.UIStructs.ControllerStack;
import com.cymenex.UIStructs.Event;
import com.cymenex.UIStructs.InputEvent;
import com.cymenex.UIStructs.RemoteEventListener;
import com.cymenex.UIStructs.VibrationAction;
import com.cymenex.pebble.ColorScheme;
import com.cymenex.pebble.MultiPageScrollController;
import com.cymenex.pebble.Page;
import com.cymenex.pebble.PebbleIO;
import com.cymenex.pebble.Vibration;
import com.cymenex.pebble.VibrationData;
import com.cymenex.pebble.WindowPoppedInMessage;
import com.cymenex.server.AWJSONObjectResponseHandler;
import com.cymenex.util.AWException;
import com.cymenex.util.Analytics;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;
import org.json.JSONObject;

public class NotificationsController extends MultiPageScrollController{
    /**
     * Used both as the delay before the first nag vibration and as the period between later ones.
     */
    private static final int URGENT_VIBRATION_INTERVAL = 10 * 1000;
    /**
     * Expiry used once the user has pressed a button: 300 000 ms, or five minutes.
     */
    private static final int WITH_INTERACTION_TIMEOUT = 300 * 1000;
    /**
     * Expiry used before any interaction: 180 000 ms, or three minutes.
     */
    private static final int NO_INTERACTION_TIMEOUT = 180 * 1000;

    /**
     * A single timer thread runs both the nag task and the expiry task; onPopped cancels it.
     */
    Timer timer;
    TimerTask nagTimerTask;
    TimerTask expireTimerTask;
    /**
     * While true, setTimeout schedules no expiry, so an urgent set stays until the user acts or
     * the controller is popped.
     */
    boolean nag = false;
    boolean userHasInteracted = false;
    /**
     * Makes sure onClearNotifications reaches the listener at most once, whether the trigger is a
     * pop or a timeout.
     */
    boolean calledOnClearNotifications = false;
    NotificationsControllerListener notificationsControllerListener;

    //
    // Constructor
    //
    public NotificationsController(ColorScheme colorScheme, NotificationsControllerListener notificationsControllerListener)
    {
        super(colorScheme);
        timer = new Timer();
        this.notificationsControllerListener = notificationsControllerListener;
    }


    private void appendVibrationAction(Vibration.VibrationType vibrationType)
    {
        // The vibration is tied to this window's WINDOW_PUSHED event, so the watch vibrates when
        // the window appears.
        VibrationData vibrationData = new VibrationData(true, false, Vibration.getVibrationDurations(vibrationType));
        VibrationAction vibrationAction = new VibrationAction(new Event(Event.EventType.WINDOW_PUSHED, getWindowId()), vibrationData);
        getWindow().addEventAction(vibrationAction);
    }

    public void setPagesAndPush(final Context c, ArrayList<Page> pages, Vibration.VibrationType vibrationType)
    {

        // setPages sets curPage, which the nag decision below reads; onPushed later reads nag to
        // choose between nagging and an expiry.
        setPages(c, pages);

        // scope limiter
        {
            // If the first page is urgent, nag until the user interacts.
            nag = curPage.isUrgent();
        }

        // ANY button with a single click means any press on the watch counts as an interaction.
        InputEvent inputEvent = new InputEvent(InputEvent.ButtonId.ANY, InputEvent.ButtonClickType.SINGLE_CLICK, InputEvent.InputLevel.NORMAL);
        RemoteEventListener interactionListener = new RemoteEventListener(inputEvent){
            @Override
            public void trigger() {
                NotificationsController.this.onUserInteraction(c);
            }
        };
        // One-shot is enough because onUserInteraction acts only on its first call.
        interactionListener.setOneShot(true);
        getWindow().addRemoteEventListener(interactionListener);

        ControllerStack.pushController(c, this, false);

        Vibration.doVibration(c, vibrationType);
    }

    private void scheduleNagging(final Context c)
    {
        try
        {
            // Cancels any earlier task so that only one repeating vibration runs.
            if (nagTimerTask != null)
            {
                nagTimerTask.cancel();
                nagTimerTask = null;
            }

            this.nagTimerTask = new TimerTask() {
                @Override
                public void run() {
                    Vibration.doVibration(c, Vibration.VibrationType.URGENT);
                }
            };

            // The first vibration comes after 10 s and then repeats every 10 s until stopNagging
            // cancels it.
            timer.schedule(nagTimerTask, URGENT_VIBRATION_INTERVAL, URGENT_VIBRATION_INTERVAL);

        }
        catch (Exception e)
        {
            AWException.log(e);
        }
    }

    private void stopNagging()
    {
        // Clearing the flag lets the next setTimeout call schedule an expiry again.
        nag = false;
        if (nagTimerTask != null)
        {
            try
            {
                nagTimerTask.cancel();
            }
            catch (Exception e)
            {
                AWException.log(e);
            }
            nagTimerTask = null;
        }
    }

    @Override
    public void onChangedPage(int pageChange) {
        super.onChangedPage(pageChange);
        // Paging through the notifications counts as noticing them, so urgent vibrations stop.
        stopNagging();

        JSONObject eventProperties = new JSONObject();
        try
        {
            eventProperties.put("pagination_direction", pageChange);
            eventProperties.put("page_index", curPageIndex);
            eventProperties.put("page_type", curPage.getAnalyticsName());
            eventProperties.put("num_pages", pages.size());
            Analytics.trackPebbleEvent("Notifications Paginated", eventProperties);

        }
        catch (Exception e)
        {
            AWException.log(e);
        }

    }

    @Override
    public void onWindowReplaced(Context c) {
        super.onWindowReplaced(c);
        // Replacing the window notifies the listener the same way a push does.
        if (notificationsControllerListener != null)
            notificationsControllerListener.onNotificationsControllerPushed();
    }

    //
    // Timeout management:
    //

    @Override
    public void onPushed(Context c) {
        super.onPushed(c);
        if (notificationsControllerListener != null)
            notificationsControllerListener.onNotificationsControllerPushed();
        // An urgent set gets no expiry here; an expiry is only scheduled later, by setTimeout once
        // nag is false.
        if (nag)
            scheduleNagging(c);
        else
            setTimeout(c, NO_INTERACTION_TIMEOUT);

    }

    private void callOnClearNotifications()
    {
        // The flag is set before the call, so a second trigger, such as a timeout followed by a
        // pop, does nothing.
        if (notificationsControllerListener != null && !calledOnClearNotifications) {
            calledOnClearNotifications = true;
            notificationsControllerListener.onClearNotifications();
        }
    }

    @Override
    public void onPopped(Context c, WindowPoppedInMessage poppedInMessage)
    {
        super.onPopped(c, poppedInMessage);
        // Cancelling the expiry keeps onTimeout from running after the controller is already gone.
        if (expireTimerTask != null)
        {
            try
            {
                expireTimerTask.cancel();
            }
            catch (Exception e)
            {
                AWException.log(e);
            }
            expireTimerTask = null;
        }
        stopNagging();
        // Timer.cancel discards the remaining tasks and ends the timer thread; this timer cannot
        // schedule again.
        timer.cancel();

        // Remove the notifications:
        AWHTTPClient.deleteJSON("/user/notifications", new AWJSONObjectResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            }
        });
        // Reports the clear after the server request is sent; the request's success and failure
        // handlers do nothing.
        callOnClearNotifications();
    }

    public void updatePages(final Context c, ArrayList<Page> pagesFromUpdate, Vibration.VibrationType vibrationType)
    {
        // trim down the update to just pages that are really new:

        ArrayList<Page> newPages = new ArrayList<Page>();
        // A page counts as new only if it equals none of the current pages, so repeated updates do
        // not duplicate pages.
        for (Page newPage : pagesFromUpdate)
        {
            boolean old = false;
            for (Page oldPage : pages)
            {
                if (oldPage.equals(newPage))
                {
                    old = true;
                    break;
                }
            }
            if (!old) {
                newPages.add(newPage);
                newPage.setMultiPageScrollController(this);
            }
        }

        if (newPages.size() > 0)
        {
            // On top, the new pages go in front of the existing ones and the window is rebuilt;
            // otherwise they are inserted right after the current page.
            if (ControllerStack.getTopController() == this)
            {
                newPages.addAll(pages);
                setPages(c, newPages);
                ControllerStack.updateController(c, this, true);
            }
            else
            {
                // Insert in reverse order because each one goes in at `1+curPageIndex`:
                for (int i = newPages.size() - 1; i >= 0; i--) {
                    // Example: with curPageIndex 2 and new pages [A, B], B goes in at 3 and then A
                    // at 3, which leaves A at 3 and B at 4.
                    pages.add(1+curPageIndex, newPages.get(i));

                }

                onPageUpdated(c, curPage);
            }
            Vibration.doVibration(c, vibrationType);
            // Each real update restarts the expiry; while nagging, none is scheduled.
            setTimeout(c, userHasInteracted ? WITH_INTERACTION_TIMEOUT : NO_INTERACTION_TIMEOUT);
        }
    }

    public void removePages(Context c, ArrayList<Page> pagesToRemove)
    {
        boolean onTop = ControllerStack.getTopController() == this;
        // A hidden controller with one page is left unchanged, so it is never emptied while
        // another controller is on top.
        if (pages.size() == 1 && !onTop)
        {
            // We just skip this for now.
            return;
        }

        for (Page it : pagesToRemove)
        {
            // Pages are matched with equals, and pages that are not present are ignored.
            pages.remove(it);
        }
        if (pages.size() == 0)
        {
            // pop the pebble:
            if (equals(ControllerStack.getTopController()))
            {
                // Emptied while on top: pop it directly. Otherwise it is removed from inside the
                // stack.
                ControllerStack.popController(c, true);
            }
            else
            {
                ArrayList<Controller> controllersToPop = new ArrayList<Controller>();
                controllersToPop.add(this);
                ControllerStack.popControllersInStack(c, controllersToPop);
            }

        }
        else
        {
            // Reinstalls the remaining pages so the shown window matches the trimmed list.
            setPages(c, pages);
            ControllerStack.updateController(c, this, false);
        }
    }

    //
    // Delegate functions from the pages
    //
    public void onUserInteraction(Context c) {
        // Only the first interaction stops nagging, lengthens the expiry and is counted in
        // analytics.
        if (!userHasInteracted) {
            userHasInteracted = true;
            stopNagging();
            // Replaces the 180 s expiry, or the lack of one while nagging, with 300 s from now.
            setTimeout(c, WITH_INTERACTION_TIMEOUT);
            JSONObject eventProperties = new JSONObject();
            try {
                eventProperties.put("page_index", curPageIndex);
                eventProperties.put("page_type", curPage.getAnalyticsName());
                eventProperties.put("num_pages", pages.size());
                // Also count the interaction in a super property.
                Analytics.incrementSuperProperty(c, "Pebble: Total Num Interactions", 1);
                Analytics.trackPebbleEvent("Notification User Interacted", eventProperties);
            }
            catch (Exception e) {
                AWException.log(e);
            }
        }
    }

    //
    // Timeout
    //

    public void onTimeout(Context c)
    {
        // Timed out: report it, then pop this controller or close the app if nothing is below.

        JSONObject eventProperties = new JSONObject();
        try {
            eventProperties.put("page_index", curPageIndex);
            eventProperties.put("page_type", curPage.getAnalyticsName());
            eventProperties.put("num_pages", pages.size());
            eventProperties.put("user_interacted", userHasInteracted);
            Analytics.trackPebbleEvent("Notification Timed Out", eventProperties);
        }
        catch (Exception e) {
            AWException.log(e);
        }
        // Tells the listener before popping, so the clear is reported even if the app is closed
        // next.
        callOnClearNotifications();

        // If nothing is below this controller, the watch app is closed instead of popping to an
        // empty stack; otherwise this controller and any pushed on top of it are popped.
        Controller under = ControllerStack.getControllerUnderController(this);
        // Nothing below this controller: close the watch app instead of popping to an empty stack.
        if (under == null)
        {
            PebbleIO.closeWatchApp(c);
        }
        else
            ControllerStack.popToController(c, under.getControllerId(), true);
    }

    //
    // Timeout.
    //
    private void setTimeout(final Context c, int timeout)
    {
        try
        {
            if (expireTimerTask != null)
            {
                expireTimerTask.cancel();
                expireTimerTask = null;
            }
            // While nagging, the expiry is skipped; stopNagging clears nag before the next call
            // here.
            if (!nag)
            { // only set the timeout if we're not nagging:
                expireTimerTask = new TimerTask() {
                    @Override
                    public void run() {
                        // Cleared before onTimeout so a later onPopped does not cancel a task that
                        // has already run.
                        NotificationsController.this.expireTimerTask = null;
                        NotificationsController.this.onTimeout(c);
                    }
                };
                timer.schedule(expireTimerTask, timeout);
            }
        }
        catch (Exception e) {
            AWException.log(e);
        }
    }

    /**
     * onNotificationsControllerPushed fires on push and on window replacement;
     * onClearNotifications fires at most once per controller.
     */
    public interface NotificationsControllerListener
    {
        void onNotificationsControllerPushed();
        void onClearNotifications();
    }
}
