/*
 * Keeps the Pebble watch app's screens in step with the phone's data. It registers with PebbleIO
 * and rebuilds its screens on launch or communication restart. It builds cards from local use
 * cases plus the last server sync, orders them and trims them to four, then gathers pending
 * notifications and pushes a Watchface and notification pages onto the ControllerStack. If the
 * watch app is not running but notifications are waiting, it launches the app first. A
 * ReentrantLock serialises the rebuild paths, and the last server sync is replayed when a single
 * use case changes. Static helpers install the watch app, either by opening its store page or by
 * sideloading the bundled file.
 */
package com.cymenex.pebble_app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.cymenex.UIStructs.Color;
import com.cymenex.UIStructs.ControllerStack;
import com.cymenex.background.CymenexService;
import com.cymenex.background.ServerSyncEvent;
import com.cymenex.config.AWConfig;
import com.cymenex.models.CalendarUseCase;
import com.cymenex.models.EmailUseCase;
import com.cymenex.models.ForecastUseCase;
import com.cymenex.models.HangoutsNotification;
import com.cymenex.models.HangoutsUseCase;
import com.cymenex.models.InstantMessageUseCase;
import com.cymenex.models.MusicBossUseCase;
import com.cymenex.models.Notification;
import com.cymenex.models.SMSNotification;
import com.cymenex.models.SMSUseCase;
import com.cymenex.models.SendSMSUseCase;
import com.cymenex.models.ServerSyncData;
import com.cymenex.models.UseCase;
import com.cymenex.pebble.ColorScheme;
import com.cymenex.pebble.MustUpdateOutMessage;
import com.cymenex.pebble.Page;
import com.cymenex.pebble.PebbleIO;
import com.cymenex.pebble.ResetMessage;
import com.cymenex.pebble.Vibration;
import com.cymenex.settings.AWSettings;
import com.cymenex.settings.AWUserSettings;
import com.cymenex.settings.AWUserSettingsTypes;
import com.cymenex.util.AWException;
import com.cymenex.util.AWLog;
import com.cymenex.util.Analytics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

public class PebbleManager implements PebbleIO.PebbleObserver {

    public static final String PEBBLE_APP_FILENAME = "Cymenex.pbw";

    /**
     * Tags where an update came from. Its value string is written to the analytics "source"
     * property. USER_INTERACTION suppresses all watch face analytics, and GCM fills in the
     * properties but sends no "Updated Watchface" event.
     */
    public enum Source {
        GCM("gcm"),
        SERVER_SYNC("server_sync"),
        NEW_SMS("new_sms"),
        NEW_HANGOUTS_MESSAGE("new_hangouts_message"),
        NEW_EMAIL("new_email"),
        NEW_FORECAST("new_forecast"),
        USER_INTERACTION("user_interaction"),
        READ_SMS("read_sms"),
        SETTING_CHANGED("setting_changed"),
        MUSIC_BOSS("music_boss");

        public String value;

        Source(String _val) {
            value = _val;
        }
    }

    /**
     * Most recent server sync. Its notifications are cleared once they are copied into
     * notifications, so onUseCaseChanged can replay it to rebuild the cards without adding the
     * same notifications twice.
     */
    ServerSyncData lastSyncData;

    // use cases
    ArrayList<InstantMessageUseCase> instantMessageUseCases = new ArrayList<>();
    SMSUseCase smsUseCase;
    HangoutsUseCase hangoutsUseCase;
    EmailUseCase emailUseCase;
    ForecastUseCase forecastUseCase;
    SendSMSUseCase sendSMSUseCase;
    MusicBossUseCase musicBossUseCase;
    /**
     * Current card list, ordered and trimmed to at most four by sortAndTrimUseCases. It is
     * replaced with a new list on every rebuild rather than edited in place.
     */
    ArrayList<UseCase> useCases = new ArrayList<UseCase>();
    /**
     * Pending notifications, with each new batch prepended. The list is emptied only when the
     * notifications controller reports a clear.
     */
    ArrayList<Notification> notifications = new ArrayList<Notification>();
    CymenexService cymenexService;

    Watchface watchface;

    /**
     * True for six seconds after testIfWatchAppIsInstalled. A launch reported in that window
     * closes the app instead of building screens.
     */
    private boolean testingIfAppInstalled = false;

    /**
     * Source that triggered an auto-launch, kept so reset can attribute its analytics. It is
     * dropped with the auto-launch flag after 10 seconds.
     */
    Source storedSource;

    /**
     * Marks that the phone launched the watch app itself. reset honours it only within 10000 ms of
     * autoLaunchSetTime.
     */
    private boolean autoLaunching = false;
    private long autoLaunchSetTime = 0;
    /**
     * Time of the last loading-screen timeout. It limits automatic relaunches to one per 45 second
     * window, and starts at 0 so the first timeout always relaunches.
     */
    private long lastTimeoutTime = 0;

    /**
     * Must be reentrant because onUseCaseChanged holds it while calling handleServerSyncData,
     * which locks it again.
     */
    private ReentrantLock lock = new ReentrantLock();

    public SMSUseCase getSmsUseCase() {
        return smsUseCase;
    }

    /**
     * Builds the long-lived use cases; forecastUseCase stays null until updateForecast. SMS is
     * added to instantMessageUseCases before Hangouts, which fixes the order in which their
     * notifications and analytics keys are gathered.
     */
    public PebbleManager(CymenexService _cymenexService) {
        cymenexService = _cymenexService;
        smsUseCase = new SMSUseCase(_cymenexService);
        hangoutsUseCase = new HangoutsUseCase(_cymenexService);;
        sendSMSUseCase = new SendSMSUseCase();
        instantMessageUseCases.add(smsUseCase);
        instantMessageUseCases.add(hangoutsUseCase);

        emailUseCase = new EmailUseCase(_cymenexService);
        musicBossUseCase = new MusicBossUseCase(_cymenexService);

        PebbleIO.addObserver(this);
    }

    public MusicBossUseCase getMusicBossUseCase() {
        return musicBossUseCase;
    }

    public HangoutsUseCase getHangoutsUseCase() {
        return hangoutsUseCase;
    }

    public EmailUseCase getEmailUseCase() { return emailUseCase; }

    /**
     * Replaces the forecast card and triggers a full rebuild of cards and notifications, tagged
     * NEW_FORECAST.
     */
    public void updateForecast(ForecastUseCase newForecast) {
        forecastUseCase = newForecast;
        onUseCaseChanged(cymenexService, newForecast, Source.NEW_FORECAST);
    }

    public SendSMSUseCase getSendSMSUseCase() {
        return sendSMSUseCase;
    }

    public Watchface getWatchface() {
        return watchface;
    }

    /**
     * Returns the same list object that this class prepends to and clears.
     */
    public ArrayList<Notification> getNotifications() {
        return notifications;
    }


    // rebuilds the watch app's screens after it launched or communication was restarted
    private void reset() {
        try{
            lock.lock();

            JSONObject properties = new JSONObject();

            // An auto-launch flag older than 10 s counts as stale. Example: set at t=0 and
            // launched at t=12000, the gap of 12000 exceeds 10000, so this is treated as a normal
            // launch and storedSource is dropped.
            if(new Date().getTime() - autoLaunchSetTime > 10000) {
                autoLaunching = false;
                storedSource = null;
            }
            // auto-launched without the watch face: show only the notifications
            if (autoLaunching && !useCymenexAsWatchFace() && notifications.size() > 0) {
                // Dropping the Watchface makes a later pushToPebble build a new one instead of
                // updating a controller that is not on the stack.
                watchface = null;
                ControllerStack.reset(cymenexService);
                displayNotifications(cymenexService, properties);
                recordWatchfacePushed(properties, false, false, storedSource, true);
            }
            else {
                // Every other launch gets a fresh Watchface built from the current cards, even if
                // one already existed.
                watchface = new Watchface(cymenexService, useCases);
                ControllerStack.resetWithController(cymenexService, watchface);
                displayNotifications(cymenexService, properties);
                recordWatchfacePushed(properties, true, false, storedSource, autoLaunching);

                // No cards means no data has arrived yet, so a server sync is queued to fill the
                // watch face.
                if (useCases.size() == 0) {
                    cymenexService.queueEventChain(new ServerSyncEvent());
                }
            }
            // Cleared so that a later reset, for example after a communication restart, is not
            // attributed to this auto-launch.
            autoLaunching = false;
        }
        finally {
            lock.unlock();
        }
    }

    private void setAutoLaunching() {
        autoLaunching = true;
        // The timestamp lets reset expire the flag after 10 seconds.
        autoLaunchSetTime = new Date().getTime();
    }

    /**
     * Reboots the watch app and opens a six second window. If onPebbleAppLaunched fires inside
     * that window, it closes the app instead of calling reset; the timer clears the flag
     * afterwards so later launches are handled normally.
     */
    public void testIfWatchAppIsInstalled() {
        testingIfAppInstalled = true;

        PebbleIO.rebootWatchApp(cymenexService); // pebble will respond with 'app launched' if installed

        try {
            final Timer testInstallTimer = new Timer();
            testInstallTimer.schedule(new TimerTask() {

                @Override
                public void run() {
                    testingIfAppInstalled = false;
                }
            }, 6000);
        }
        catch(Exception e) {
            AWException.log(e);
        }
    }

    // pebbleio
    @Override
    public void onPebbleAppLaunched(int appVersion, int minAndroidVersionCode) {
        // The same properties object grows as it goes. First only the version is stored as a
        // persistent property, then the launch count is added for the super properties, then the
        // minimum Android version is added for this event only.
        try {
            AWSettings.setCurrentPebbleAppVersion(cymenexService, appVersion);
            AWSettings.incrementNumPebbleAppLaunches(cymenexService);

            JSONObject properties = new JSONObject();
            properties.put("pebble_app_version", appVersion);
            Analytics.setPersistentProperties(properties);
            // increment within analytics as well
            Analytics.incrementPersistentProperty("num_pebble_app_launches", 1.0);

            // The count is read after the increment above, so it includes this launch.
            properties.put("num_pebble_app_launches", AWSettings.getNumPebbleAppLaunches(cymenexService));
            Analytics.setSuperProperties(properties);

            properties.put("min_android_version_code", minAndroidVersionCode);

            Analytics.trackPebbleEvent("App Launched", properties);

            Log.d("CymenexJS", "Pebble app launched.");
        }
        catch(Exception e) {
            AWException.log(e);
        }

        // Only a launch started by testIfWatchAppIsInstalled is closed again; any other launch
        // rebuilds the screens through reset.
        if(testingIfAppInstalled) {
            // only testing the install, so close it again right away
            testingIfAppInstalled = false;
            PebbleIO.closeWatchApp(cymenexService);
        }
        else {
            reset();
        }
    }

    @Override
    public void onCommunicationRestarted(String reason) {
        // Two events are sent: one generic and one named by the reason string, followed by a full
        // rebuild.
        Analytics.trackPebbleEvent("Communication Reset", new JSONObject());
        Analytics.trackPebbleEvent(reason, new JSONObject());
        reset();
    }

    @Override
    public void onPebbleAppTimeout() {
    }

    @Override
    public void onPebbleAppResumed() {
    }

    @Override
    public void onPebbleAppClosed(boolean timeout) {
        try {
            JSONObject properties = new JSONObject();
            // Card-content properties are attached so both close events show what the watch was
            // displaying.
            addUseCaseProperties(properties);

            if (timeout) {
                Analytics.trackPebbleEvent("Loading Screen Timeout", properties);
            }
            else {
                Analytics.trackPebbleEvent("User Closed App", properties);
            }
        }
        catch(Exception e) {
            AWException.log(e);
        }

        // The stack is cleared on every close, so any existing Watchface is no longer on it and
        // pushToPebble will not take its update-in-place path.
        ControllerStack.reset(cymenexService);

        if (timeout) {
            // Relaunches only if the previous timeout was over 45 s ago. Example: timeouts at 0
            // and 30000 ms. The second does not relaunch and moves lastTimeoutTime to 30000, so a
            // third at 60000 (gap 30000) is skipped too.
            if(new Date().getTime() - lastTimeoutTime > 45000) {
                try {
                    Timer launchTimer = new Timer();
                    launchTimer.schedule(new TimerTask() {

                        @Override
                        public void run() {
                            PebbleIO.launchWatchApp(cymenexService);
                        }
                    }, 1000);
                }
                catch(Exception e) {
                    AWException.log(e);
                }
            }

            // Updated on every timeout, including skipped ones, so repeated timeouts keep
            // suppressing the relaunch.
            lastTimeoutTime = new Date().getTime();
        }
    }

    @Override
    public void onPebbleAppNeedsUpdate(int currentAppVersion, int newVersion) {
        // Stores the watch's current version, which makes installWatchApp see a known version and
        // sideload rather than open the store page.
        AWSettings.setCurrentPebbleAppVersion(cymenexService, currentAppVersion);
    }

    @Override
    public void onAndroidAppNeedsUpdate(int minRequiredAndroidAppVersionCode) {
        // Only a flag is set; the required version code is not kept here.
        AWSettings.setAndroidAppNeedsUpdate(true);
    }

    @Override
    public void onWatchConnected(){
        cymenexService.onWatchConnected();
    }

    @Override
    public void onWatchDisconnected() {
        cymenexService.onWatchDisconnected();
    }

    public boolean checkWatchConnectionSynchronous() {
        return PebbleIO.checkWatchConnectionSynchronous(cymenexService);
    }

    public boolean isWatchConnected() {
        return PebbleIO.isWatchConnected();
    }

    public boolean isWatchAppRunning() {
        return PebbleIO.isWatchAppRunning();
    }

    public boolean isWatchAppInstalled() {
        return PebbleIO.isWatchAppInstalled();
    }

    /**
     * Matches on exact class, so subclasses of useCaseType do not count. A null list gives false.
     */
    private boolean useCasesContainsType(Class useCaseType) {
        if (useCases != null) {
            for (UseCase curUseCase : useCases) {
                if (curUseCase.getClass() == useCaseType) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Keys for instant-message use cases are built from each getAnalyticsName. "first_card" is
     * written only when a card exists, and "Num Unread Emails" only when emailUseCase is set.
     */
    private void addUseCaseProperties(JSONObject properties) throws JSONException {
        for (InstantMessageUseCase imuc : instantMessageUseCases) {
            properties.put("contains_" + imuc.getAnalyticsName(), useCasesContainsType(imuc.getClass()));
        }

        if (useCases == null) {
            properties.put("contains_email", false);
            properties.put("contains_calendar", false);
            properties.put("contains_forecast", false);
            properties.put("contains_send_sms", false);
            properties.put("num_cards", 0);
        }
        else {
            properties.put("contains_email", useCasesContainsType(EmailUseCase.class));
            properties.put("contains_calendar", useCasesContainsType(CalendarUseCase.class));
            properties.put("contains_forecast", useCasesContainsType(ForecastUseCase.class));
            properties.put("contains_send_sms", useCasesContainsType(SendSMSUseCase.class));
            if (useCases.size() > 0) {
                properties.put("first_card", useCases.get(0).getClass().getSimpleName());
            }
            properties.put("num_cards", useCases.size());
            if (emailUseCase != null) {
                properties.put("Num Unread Emails", emailUseCase.getUnreadCount());
            }
        }

    }

    private void addSourceProperty(Source source, JSONObject properties) throws JSONException {
        if (source == null) {
            // A missing source is written as the string "null" so the property is always present.
            properties.put("source","null");
        }
        else {
            properties.put("source", source.value);
        }
    }

    /**
     * For USER_INTERACTION nothing is added or sent. For GCM the properties are filled but no
     * event is tracked. Any other source, including null, tracks "Updated Watchface". Failures are
     * only logged, so analytics cannot stop a push.
     */
    private void recordWatchfacePushed(JSONObject properties, boolean usedWatchface, boolean updatedExisting, Source source, boolean autoLaunching){
        try {
            if (source != Source.USER_INTERACTION) {
                addUseCaseProperties(properties);
                properties.put("showing_watch_face", usedWatchface);
                properties.put("updating_existing_watch_face", updatedExisting);
                properties.put("auto_launching", autoLaunching);
                addSourceProperty(source, properties);
                if (source == null || !source.equals(Source.GCM) ) {
                    Analytics.trackPebbleEvent("Updated Watchface", properties);
                }
            }
        }
        catch(Exception e) {
            AWException.log(e);
        }
    }

    private boolean hasEmailNotifications() {
        boolean hasNotifications = false;
        try {
            // Both pending email notifications and the user's email notification setting are
            // required. Any exception here, for example from missing settings, yields false.
            if( emailUseCase.getNotificationCount() > 0 && AWUserSettings.getNotificationSettings().emailSettings.enabled ) {
                hasNotifications = true;
            }
        }
        catch(Exception e) {
            AWException.log(e);
        }
        return hasNotifications;
    }

    /**
     * Builds a fresh card list from local state only. Message and email cards need unread items,
     * forecast needs a received forecast, music needs an active session and send-SMS needs at
     * least one quick contact. Insertion order does not matter, since sortAndTrimUseCases
     * reorders.
     */
    private ArrayList<UseCase> clientSideUseCases(Context c) {
        ArrayList<UseCase> useCases = new ArrayList<UseCase>();

        if (smsUseCase.getUnreadCount() > 0) {
            useCases.add(0, smsUseCase);
        }

        if (hangoutsUseCase.getUnreadCount() > 0) {
            useCases.add(hangoutsUseCase);
        }

        if (emailUseCase.getUnreadCount() > 0) {
            useCases.add(emailUseCase);
        }

        if (forecastUseCase != null) {
            useCases.add(forecastUseCase);
        }

        if (musicBossUseCase != null && musicBossUseCase.isActive(cymenexService)) {
            useCases.add(musicBossUseCase);
        }

        AWSettings.SMSSettings smsSettings = AWSettings.getSmsSettings(c);
        if (smsSettings.quickContacts.size() > 0) {
            useCases.add(sendSMSUseCase);
        }

        return useCases;
    }


    public void onUseCaseChanged(Context c, UseCase useCase, Source source) {
        // Every path rebuilds the cards and notifications from all current state, not just the use
        // case passed in.
        lock.lock();
        try {

            // reuse the last server sync data if there is any
            if (lastSyncData != null) {
                // Replaying the last sync recomputes client cards and merges the server's cards,
                // which keeps server data from disappearing on each local change.
                handleServerSyncData(c, lastSyncData, source);
            }
            else {
                // no server sync yet, so use the client side use cases
                useCases = clientSideUseCases(c);
                sortAndTrimUseCases();

                // still check notifications client-side
                notifications.addAll(0, clientSideNotifications());

                pushToPebble(c, source);
            }
        }
        finally {
            lock.unlock();
        }
    }


    /**
     * Collects notifications from each instant-message use case that has some and has
     * notifications enabled, then adds email if hasEmailNotifications allows it.
     */
    private ArrayList<Notification> clientSideNotifications() {
        ArrayList<Notification> notifications = new ArrayList<Notification>();
        // we can find notifications for these use cases client side
        for (InstantMessageUseCase imuc : instantMessageUseCases) {
            if (imuc.getNotificationCount() > 0 && imuc.areNotificationsEnabled()) {
                notifications.addAll(imuc.transferNotifications());
            }
        }

        // email
        if (hasEmailNotifications()) {
            notifications.addAll(emailUseCase.transferNotifications());
        }

        return notifications;
    }

    private boolean useCymenexAsWatchFace() {
        // default to using the watch face when there are no general settings
        AWUserSettingsTypes.GeneralSettings gs = AWUserSettings.getGeneralSettings();
        return gs == null ? true : gs.useWatchFace;
    }

    private void pushToPebble(Context c, Source dataSource) {

        // Syncs are counted separately with and without a watch connection. With no connection
        // nothing is sent and nothing is launched.
        if(isWatchConnected()){
            Analytics.incrementPersistentProperty("Num Syncs With Watch Connection", 1.0);
            Analytics.incrementSuperProperty(cymenexService, "Num Syncs With Watch Connection", 1);

            JSONObject properties = new JSONObject();
            // if the watch app is running
            if (PebbleIO.isWatchAppRunning()) {
                // if the watchface is already on the controller stack, just replace the data
                if (watchface != null && ControllerStack.containsController(watchface)) {
                    displayNotifications(c, properties);
                    watchface.update(c, useCases);
                    recordWatchfacePushed(properties, true, true, dataSource, false);
                    ControllerStack.updateController(c, watchface, false);
                } else if (useCymenexAsWatchFace() || notifications.size() > 0) {
                    if (useCymenexAsWatchFace()) {
                        // An existing Watchface object is reused as it is; a new one is built from
                        // useCases only when none exists.
                        if(watchface == null){
                            watchface = new Watchface(c, useCases);
                        }
                        ControllerStack.resetWithController(c, watchface);
                        displayNotifications(c, properties);
                        recordWatchfacePushed(properties, true, false, dataSource, false);
                    }
                    else {
                        displayNotifications(c, properties);
                        recordWatchfacePushed(properties, false, false, dataSource, false);
                    }

                }
            } else {
                // If the app is not running, only waiting notifications trigger a launch. The
                // auto-launch flag and storedSource let reset show the notifications and attribute
                // the launch.
                if (notifications.size() > 0) {
                    // send notifications immediately
                    setAutoLaunching();
                    storedSource = dataSource;
                    PebbleIO.launchWatchApp(c);
                }
            }
        }
        else {
            Analytics.incrementPersistentProperty("Num Syncs Without Watch Connection", 1.0);
            Analytics.incrementSuperProperty(cymenexService, "Num Syncs Without Watch Connection", 1);
        }
    }

    public void handleServerSyncData(Context c, ServerSyncData dataFromServer, Source dataSource) {
        lock.lock();
        try {
            // Stored before the version check, so a replay from onUseCaseChanged runs into the
            // same check again.
            lastSyncData = dataFromServer;
            for (InstantMessageUseCase imuc : instantMessageUseCases) {
                imuc.handleServerSyncData(dataFromServer);
            }

            // A code of 0 means no requirement. Example: a minimum of 120 against an installed 115
            // sends the must-update message and returns before any cards or notifications change.
            if (dataFromServer.minAndroidVersionCode != 0
                    && dataFromServer.minAndroidVersionCode > cymenexService.getAndroidAppVersionCode()) {
                cymenexService.androidAppMustBeUpdated(dataFromServer.minAndroidVersionCode, dataFromServer.minAndroidVersionName);
                PebbleIO.queueMessage(cymenexService, new MustUpdateOutMessage());
                return;
            }

            useCases = clientSideUseCases(c);
            // Server cards are appended to the client cards, and sortAndTrimUseCases then decides
            // their final order.
            useCases.addAll(dataFromServer.getUseCases());
            sortAndTrimUseCases();

            // Server notifications are prepended first and client-side ones after, so client-side
            // notifications end up at the front. The sync's own are taken out of it once added, so
            // replaying lastSyncData from onUseCaseChanged does not add them again.
            notifications.addAll(0, dataFromServer.notifications);
            dataFromServer.clearNotifications();
            notifications.addAll(0, clientSideNotifications());
            pushToPebble(c, dataSource);
        } catch (Exception e) {
            AWException.log(e);
        }
        finally {
            lock.unlock();
        }
    }

    private ArrayList<UseCase> sortAndTrimUseCases() {
        // Fixes the display order. A card whose class is not listed is logged here and dropped,
        // because the loop below only copies listed classes.
        Class[] order = {SMSUseCase.class, HangoutsUseCase.class, CalendarUseCase.class, EmailUseCase.class, MusicBossUseCase.class, ForecastUseCase.class, SendSMSUseCase.class};
        ArrayList<UseCase> origList = useCases;
        ArrayList<UseCase> newList = new ArrayList<UseCase>();

        for (UseCase curUseCase : origList) {
            boolean found = false;
            for (Class curClass : order) {
                if (curClass.equals(curUseCase.getClass())) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                AWException.log(new ClassNotFoundException("Unknown Use Case " + curUseCase.getClass().getCanonicalName()));
            }
        }

        // Copies cards class by class in the order above, skipping expired ones. Several cards of
        // the same class keep their relative order.
        for (int i = 0; i < order.length; i++) {
            for (UseCase curUseCase : useCases) {
                if (curUseCase.getClass().equals(order[i])) {
                     if (!curUseCase.isExpired()) {
                         newList.add(curUseCase);
                     }
                }
            }
        }

        // trim list to length of 4
        if (newList.size() >= 4) {
            // if the last card is send sms, keep it and remove the ones before it
            int offsetToRemove = 1;
            // Example: [SMS, Hangouts, Email, Forecast, SendSMS] ends with SendSMS, so the offset
            // is 2 and index 3 (Forecast) is removed, leaving [SMS, Hangouts, Email, SendSMS].
            // Otherwise the last card is removed each time. A list of exactly four is left
            // unchanged.
            if(newList.get(newList.size() - 1).getClass().equals(SendSMSUseCase.class)){
                offsetToRemove = 2;
            }

            // remove cards until only 4 remain
            while(newList.size() > 4) {
                newList.remove(newList.size() - offsetToRemove);
            }
        }

        // Also assigns the field, which is the result the callers use; they ignore the return
        // value.
        useCases = newList;
        return newList;
    }

    private void displayNotifications(Context c, JSONObject properties) {
        // Shown only if notifications exist, do-not-disturb is off, and either the phone is locked
        // or silent-while-screen-on is off. Otherwise only "Showing Notifications" = false is
        // recorded.
        if (notifications.size() > 0 && !AWUserSettings.getNotificationSettings().doNotDisturb.isInDoNotDisturbMode() && (!CymenexService.isPhoneUnlocked || !AWSettings.getSilentWhenScreenOn(cymenexService))) {
            ArrayList<Page> notificationPages = new ArrayList<Page>();
            ArrayList<String> types = new ArrayList<>();
            Vibration.VibrationType highestVibration = Vibration.VibrationType.NONE;
            for (Notification notif : notifications) {
                try {
                    if (!types.contains(notif.getType()))
                        types.add(notif.getType());

                    // Only notifications never pushed before can raise the vibration, so
                    // re-showing old notifications does not vibrate harder.
                    if(!notif.hasPushedBefore()) {
                        if (notif.getVibrationType().value() > highestVibration.value())
                            highestVibration = notif.getVibrationType();
                    }

                    if(notif.getClass() == SMSNotification.class){
                        notificationPages.add(new SMSNotificationPage(c, smsUseCase, (SMSNotification)notif));
                    }
                    else if(notif.getClass() == HangoutsNotification.class){
                        notificationPages.add(new HangoutsNotificationPage(c, hangoutsUseCase, (HangoutsNotification)notif));
                    }
                    else {
                        // page classes are looked up by the notification type name
                        String pebbleClsStr = "com.cymenex.pebble_app." + notif.getType() + "Page";
                        Class<?> pebbleCls = Class.forName(pebbleClsStr);
                        Constructor<?> ctor = pebbleCls.getConstructor(Context.class, notif.getClass());
                        Page notifPage = (Page)ctor.newInstance(c, notif);
                        notificationPages.add(notifPage);
                    }
                } catch (Exception e) {
                    AWException.log(e);
                }
            }

            // An existing notifications controller has its pages replaced in place; otherwise a
            // new controller is pushed.
            NotificationsController oldController = (NotificationsController)ControllerStack.getFirstControllerOfType(NotificationsController.class);

            // A null properties object, as passed by recreateWatchface, skips all notification
            // analytics.
            if (properties != null) {
                try {
                    properties.put("Showing Notifications", true);
                    properties.put("Num Notifications", notificationPages.size());
                    properties.put("Notifications Has Email", types.contains("EmailNotification"));
                    properties.put("Notifications Has SMS", types.contains("SMSNotification"));
                    properties.put("Notifications Has Calendar", types.contains("CalendarNotification"));
                    properties.put("Notifications Has Weather Alert", types.contains("WeatherNotification"));
                    properties.put("Updating Existing Notifications", oldController != null);
                }
                catch(Exception e) {
                    AWException.log(e);
                }
            }

            try {
                // If every page failed to build, nothing is pushed or updated, and the error is
                // logged.
                if (notificationPages.size() == 0) {
                    AWLog.e("No notifications successfully created");
                } else if (oldController == null) {
                    NotificationsController notificationsController = new NotificationsController(new ColorScheme(Color.WHITE), new NotificationsController.NotificationsControllerListener() {
                        @Override
                        public void onClearNotifications() {
                            // Both lists are cleared so a later replay of lastSyncData cannot
                            // bring back notifications the user dismissed.
                            if (lastSyncData != null) {
                                lastSyncData.clearNotifications();
                            }
                            notifications.clear();
                        }

                        @Override
                        public void onNotificationsControllerPushed() {
                            try {
                                // Marks everything as pushed once the controller is shown, so
                                // later vibration comes only from newly added notifications.
                                for (Notification n : notifications) {
                                    n.setHasPushedBefore(true);
                                }
                            } catch (Exception e) {
                                AWException.log(e);
                            }
                        }
                    });
                    notificationsController.setPagesAndPush(c, notificationPages, highestVibration);
                } else {
                    oldController.updatePages(c, notificationPages, highestVibration);
                }
            } catch (Exception e) {
                AWException.log(e);
            }
        }
        else {
            if (properties != null) {
                try {
                    properties.put("Showing Notifications", false);
                }
                catch(Exception e) {
                    AWException.log(e);
                }
            }
        }
    }

    public void recreateWatchface(Context c){
        try{
            lock.lock();
            // Dropping the old Watchface forces each branch to build a new one or to show none.
            watchface = null;

            if ( PebbleIO.isWatchAppRunning() ) {
                // only launch the watch face if the user wants it
                if(useCymenexAsWatchFace()) {
                    watchface = new Watchface(c, useCases);
                    ControllerStack.resetWithController(c, watchface);
                    displayNotifications(c, null);
                }
                else if(notifications.size() > 0) {
                    // Without the watch face the app is reset and shows only the notifications.
                    // With neither a watch face nor notifications, the app is closed.
                    PebbleIO.queueMessage(c, new ResetMessage());
                    displayNotifications(c, null);
                }
                else {
                    PebbleIO.closeWatchApp(c); // close it down
                }
            }
            else {
                // If the app is not running, it is launched only when the watch face is wanted.
                // reset then takes its Watchface branch and reports it as an auto-launch.
                if(useCymenexAsWatchFace()) {
                    // have it launch automatically
                    setAutoLaunching();
                    PebbleIO.launchWatchApp(c);
                }
            }
        }
        finally {
            lock.unlock();
        }
    }

    public void logState() {
        AWLog.d("PebbleManager: isWatchConnected = " + PebbleIO.isWatchConnected());
        AWLog.d("PebbleManager: isAppLaunched = " + PebbleIO.isWatchAppRunning());
    }

    private static boolean sideloadWatchApp(Context c) {
        boolean wasSuccess = false;
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The bundled asset is copied in 8 KB chunks to a file in the app's external files
            // directory. An ACTION_VIEW intent with the application/pbw type then hands the file
            // to whatever handles it. Any failure is logged and returns false.
            File file = new File(c.getExternalFilesDir(null), PEBBLE_APP_FILENAME);
            try (InputStream inputStream = c.getResources().getAssets().open(PEBBLE_APP_FILENAME);
                 OutputStream outputStream = new FileOutputStream(file)) {
                byte[] bytes = new byte[8192];
                int read;
                while ((read = inputStream.read(bytes)) != -1) {
                    outputStream.write(bytes, 0, read);
                }
            }
            intent.setDataAndType(Uri.fromFile(file), "application/pbw");
            // NEW_TASK is needed because the context may not be an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            c.startActivity(intent);
            wasSuccess = true;
        }
        catch(Exception e) {
            AWException.log(e);
        }
        return wasSuccess;
    }

    public static void openPebbleAppStoreToAppPage(Context c) {
        AWConfig config = new AWConfig(c);
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
        intent.setData(config.getPebbleAppURI());

        // FLAG_ACTIVITY_CLEAR_TASK takes effect only together with FLAG_ACTIVITY_NEW_TASK, which
        // is why both are set.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        c.startActivity(intent);
    }

    /**
     * Installs the Pebble companion app.
     * Opens the Pebble app store page if no watch app version is known, otherwise sideloads the bundled app.
     */
    public static boolean installWatchApp(Context c) {
        boolean wasSuccess = false;
        // This version is recorded by onPebbleAppLaunched and onPebbleAppNeedsUpdate.
        int currentAppVersion = AWSettings.getCurrentPebbleAppVersion(c);
        if(currentAppVersion == -1){
            // no known watch app version, open the pebble app page
            openPebbleAppStoreToAppPage(c);
            wasSuccess = true;
        }
        else {
            // a watch app version is known, so sideload the bundled app
            wasSuccess = sideloadWatchApp(c);
        }
        return wasSuccess;
    }
}
