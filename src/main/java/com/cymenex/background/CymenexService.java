/*
 * Runs as the background service that owns the location, watch, mail, forecast and event-queue
 * helpers, exposes itself through a static instance and a local binder, and starts or stops them
 * according to server authentication state. onCreate initialises analytics and authentication,
 * registers battery and screen receivers and queues a first server sync. onStartCommand turns
 * numeric message codes carried by intents into queued events or direct helper calls.
 * Authentication listener callbacks all funnel into onManagerChangedState, watch connection
 * toggles a foreground notification, and onDestroy unregisters the receivers and shuts the helpers
 * down.
 */
package com.cymenex.background;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Telephony;
import android.util.Log;

import com.cymenex.AWHTTPClient;
import com.cymenex.UIStructs.ControllerStack;
import com.cymenex.android.R;
import com.cymenex.app.ActivityUpdateRequestor;
import com.cymenex.app.ui.ContactsHelper;
import com.cymenex.app.ui.activities.AWActivityCymenex;
import com.cymenex.models.HangoutsMessage;
import com.cymenex.models.MusicBossEvent;
import com.cymenex.models.MusicBossEventData;
import com.cymenex.models.ReceivedMessage;
import com.cymenex.models.Taxonomy;
import com.cymenex.pebble.PebbleIO;
import com.cymenex.pebble_app.PebbleManager;
import com.cymenex.server.AWJSONObjectResponseHandler;
import com.cymenex.server.AuthEventsManager;
import com.cymenex.server.AuthManager2;
import com.cymenex.server.ServerSyncUtils;
import com.cymenex.settings.AWSettings;
import com.cymenex.settings.AWUserSettings;
import com.cymenex.settings.AWUserSettingsTypes;
import com.cymenex.util.AWException;
import com.cymenex.util.AWLog;
import com.cymenex.util.Analytics;
import com.google.android.gms.common.ConnectionResult;
import com.splunk.mint.Mint;

import java.util.ArrayList;
import java.util.Date;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class CymenexService extends Service implements AuthEventsManager.AuthManagerEventListener {
    /**
     * Set in onCreate and returned by getInstance; it is null until the first onCreate has run.
     */
    private static CymenexService instance;
    /**
     * One id serves both startForeground and updateAndroidNotification, so an update replaces the
     * foreground notification's content in place.
     */
    private final int ANDROID_NOTIFICATION_ID = 31234584;
    private final IBinder mBinder = new LocalBinder();
    private AuthManager2 newAuthManager;
    private LocationManager locationManager = new LocationManager();
    private PebbleManager pebbleManager = new PebbleManager(this);
    private CymenexEventQueue eventQueue = new CymenexEventQueue(this);
    private MailService mailService = new MailService(this);
    private ForecastService forecastService = new ForecastService(this);
    private ActivityUpdateRequestor mActivityUpdateRequestor;
    private boolean isOnline = false;
    private static final String MOVEMENT_PATH = "/user/state";
    /**
     * Static, so the last value sent to the watch outlives a single receiver; -1 means nothing has
     * been reported yet.
     */
    private static int lastReportedBatteryLevel = -1;

    private static int phoneBatteryLevel = -1;
    public static boolean isPhoneUnlocked = false;

    /**
     * Caches the phone battery level and pushes it to the watchface only when the watch app is
     * running, the level changed and it is a multiple of ten. Example: 47 is stored and recorded
     * as reported but not sent; a later 50 differs from 47 and is divisible by ten, so it is sent
     * if showPhoneBattery is on.
     */
    private BroadcastReceiver mBatteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent argIntent) {
            // A missing level extra yields -1, which the range check below never forwards.
            int currentLevel = argIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);

            phoneBatteryLevel = currentLevel;

            // While the watch or its app is down, lastReportedBatteryLevel is left alone, so after
            // reconnecting the next broadcast is compared against the last value actually checked.
            if(PebbleIO.isWatchConnected() && PebbleIO.isWatchAppRunning())
            {
                if(lastReportedBatteryLevel != phoneBatteryLevel) {
                    if (phoneBatteryLevel > -1 && phoneBatteryLevel % 10 == 0) {
                        AWUserSettingsTypes.GeneralSettings generalSettings = AWUserSettings.getGeneralSettings();
                        if (generalSettings != null && generalSettings.showPhoneBattery) {
                            if (pebbleManager.getWatchface() != null) {
                                pebbleManager.getWatchface().onPhoneBatteryLevelChanged(CymenexService.this, phoneBatteryLevel);
                            }
                        }
                    }
                    // Recorded even when the level was not sent, so a repeat of the same level is
                    // skipped next time.
                    lastReportedBatteryLevel = phoneBatteryLevel;
                }
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first so helpers created later in onCreate can already reach the service
        // through getInstance.
        instance = this;

        Mint.initAndStartSession(this, "YOUR_MINT_API_KEY");
        Analytics.initialize(this);
        Taxonomy.init(this);

        newAuthManager = new AuthManager2(this);
        // Registering before silentlyAuthenticate lets this service receive the resulting auth
        // callbacks.
        newAuthManager.addListener(this);

        AWServiceLog("*** Service created, hash code: " + hashCode());

        locationManager.initialize(this);

        mActivityUpdateRequestor = new ActivityUpdateRequestor(getApplicationContext());

        PebbleIO.startListeningForMessages(getApplicationContext() );
        ControllerStack.init(this);

        try {
            isPhoneUnlocked = ((PowerManager)getSystemService(Context.POWER_SERVICE)).isScreenOn();
        }catch(Exception err){
            AWException.log(err);
        }

        if(!newAuthManager.isConnectedToServer())
        {
            newAuthManager.silentlyAuthenticate();
        }

        // Checked a second time because silent authentication may already have connected; if it
        // connects later, onAuthSucceeded leads to onManagerChangedState, which starts the same
        // helpers.
        if(newAuthManager.isConnectedToServer())
        {
            locationManager.start();
            mActivityUpdateRequestor.startUpdates();
        }

        pebbleManager.checkWatchConnectionSynchronous();

        AWSettings.setCurrentAndroidAppVersion(getAndroidAppVersionCode());

        // The stored required code comes from androidAppMustBeUpdated; the flag is set only when
        // it is strictly greater than the installed code.
        if(AWSettings.getAndroidAppRequiredVersionCode(this) > getAndroidAppVersionCode())
        {
            AWSettings.setAndroidAppNeedsUpdate(true);
        }


        //Track the default SMS app
        if(Build.VERSION.SDK_INT > 18)
        {
            try {
                String defaultSmsApp = Telephony.Sms.getDefaultSmsPackage(this);
                Analytics.setPersistentProperty("Default SMS App",defaultSmsApp);
                JSONObject sprops = new JSONObject();
                sprops.put("Default SMS App", defaultSmsApp);
                Analytics.setSuperProperties(sprops);
            }catch(Exception err)
            {
                AWException.log(err);
            }

        }


        // ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current level
        // right after registering instead of waiting for the next change.
        registerReceiver(mBatteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        queueEventChain(new ServerSyncEvent());

        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        mScreenStateReceiver = new ScreenStateReceiver();
        // The receiver field is assigned only here, at the end of onCreate, which is why onDestroy
        // checks it for null before unregistering.
        registerReceiver(mScreenStateReceiver, filter);
    }

    /**
     * Every event from this service, the receivers and the message dispatch enters the shared
     * queue here.
     */
    public void queueEventChain(CymenexEvent event)
    {
        eventQueue.queueEventChain(event);
    }

    public void logDebuggingInfo()
    {
        // State logging from each helper is wrapped together so a failure in one is logged rather
        // than thrown to the caller.
        try {
            eventQueue.logState();
            locationManager.logState();
            getAuthManager().logState();
            PebbleIO.logState();
            pebbleManager.logState();
        }catch(Exception err){
            AWLog.e("Exception when logging state!");
            AWException.log(err);
        }
    }


    public static CymenexService getInstance()
    {
        return instance;
    }

    public AuthManager2 getAuthManager()
    {
        return newAuthManager;
    }

    public LocationManager getLocationManager()
    {
        return locationManager;
    }

    public PebbleManager getPebbleManager()
    {
        return pebbleManager;
    }

    public MailService getMailService()
    {
        return mailService;
    }

    public ForecastService getForecastService()
    {
        return forecastService;
    }

    public static int getPhoneBatteryLevel()
    {
        return phoneBatteryLevel;
    }

    public static void setIsPhoneUnlocked(boolean unlock) {
        isPhoneUnlocked=unlock;
    }

    /**
     * Lets a bound client in the same process get the service object directly from the binder
     * returned by onBind.
     */
    public class LocalBinder extends Binder {
        public CymenexService getService() {
            return CymenexService.this;
        }
    }

    /**
     * Returning START_STICKY lets the system restart the service with a null intent, which is
     * why the intent is null-checked before performAction.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        AWServiceLog("Service onStartCommand");

        checkInternetStatus();

        if (intent != null && intent.hasExtra("message")) {
            performAction(intent);
        }

        return START_STICKY;
    }

    /**
     * Refreshes the days-since-install analytics property, then dispatches on the integer
     * "message" extra. An intent without a recognised code, including the default 0, matches no
     * case and does nothing.
     */
    private void performAction(Intent intent){

        try {
            long installTS = AWSettings.getInstallDateTime(this);
            // An install time of 0 counts as unknown, so the property is not set. Example:
            // installed 3.5 days ago gives 3, because the integer cast truncates.
            if (installTS != 0) {
                long curTS = new Date().getTime();

                int days = (int) ((curTS - installTS) / ContactsHelper.DAY_MILLIS);

                JSONObject sprops = new JSONObject();
                sprops.put("days_since_install", days);
                Analytics.setSuperProperties(sprops);
            }
        }catch(Exception err)
        {
            AWException.log(err);
        }

        int messageType = intent.getIntExtra("message", 0);

        switch(messageType) {
            // Both location codes queue the same SendLocationEvent.
            case 3002:{
                intent.getStringExtra("locationTitle");
                queueEventChain(new SendLocationEvent());
                break;
            }
            case 3001:
                queueEventChain(new SendLocationEvent());

                break;
            case 3003:
                queueEventChain(new ServerSyncEvent());
                break;
            case 3004:
                AWServiceLog("CymenexService got GCM message");
                String contents = intent.getStringExtra("contents");
                ServerSyncUtils.handleWatchEvent(this, contents, PebbleManager.Source.GCM);
                break;
            case 3005:
                // The extra is cast unchecked to a list of received messages and wrapped in one
                // queued event.
                ArrayList<ReceivedMessage> msgObjects = (ArrayList<ReceivedMessage>) intent.getSerializableExtra("smsObjects");

                queueEventChain(new SmsReceivedEvent(msgObjects));
                break;
            case 3006:
                Bundle b = intent.getBundleExtra("bundle");
                // Delete intent and timestamp travel inside a nested bundle rather than as
                // top-level extras.
                PendingIntent deleteIntent = b.getParcelable("deleteIntent");
                long timeStamp = b.getLong("timestamp");
                pebbleManager.getSmsUseCase().onSmsSystemNotification(deleteIntent, timeStamp);
                break;
            case 3007:
                 Bundle bu = intent.getBundleExtra("bundle");
                 HangoutsMessage msg = (HangoutsMessage) bu.getSerializable("hangoutsMessage");
                 PendingIntent deletePendingIntent = bu.getParcelable("deleteIntent");
                 PendingIntent launchIntent = bu.getParcelable("launchIntent");

                 // The pending intents are attached to the message before it is queued, so later
                 // handlers can dismiss or open the original conversation.
                 msg.setDeleteIntent(deletePendingIntent);
                 msg.setLaunchIntent(launchIntent);

                ArrayList<ReceivedMessage> msgList = new ArrayList<>();
                msgList.add(msg);
                queueEventChain(new HangoutsMessageReceivedEvent(msgList));
                break;
            case 3008:
                String title = intent.getStringExtra("notification_title");
                String text = intent.getStringExtra("notification_text");
                updateAndroidNotification(title, text);
                break;
            case 3011:
                String activity = intent.getStringExtra("current_activity");
                updateMovementState(activity);
                break;
            case 3012:
                    // 3012 and 3013 differ only in the lock flag they set; both then refresh SMS
                    // read state and clear Hangouts messages.
                    setIsPhoneUnlocked(true);
                    pebbleManager.getSmsUseCase().updateSMSReadState(this);
                    pebbleManager.getHangoutsUseCase().clearMessages();
                break;
            case 3013:
                    setIsPhoneUnlocked(false);
                    pebbleManager.getSmsUseCase().updateSMSReadState(this);
                    pebbleManager.getHangoutsUseCase().clearMessages();
                break;
            case 3015:
                MusicBossEventData eventData = (MusicBossEventData) intent.getSerializableExtra("eventData");
                queueEventChain(new MusicBossEvent(eventData));
                break;
        }
    }

    @Override
    public void onDestroy() {
        AWServiceLog("***  Service Destroy hash code: "+hashCode());
        // The screen receiver may never have been registered if onCreate stopped early, hence the
        // null guard; nulling it prevents a second unregister.
        if(mScreenStateReceiver != null) {
            unregisterReceiver(mScreenStateReceiver);
            mScreenStateReceiver = null;
        }
        unregisterReceiver(mBatteryReceiver);
        // The event queue is shut down before the analytics flush and the helper shutdowns, and
        // the Mint session is closed last.
        eventQueue.shutdown();

        Mint.flush();
        Analytics.trackEvent("CymenexService Shutdown", new JSONObject());
        Analytics.flush();

        locationManager.shutdown();
        mActivityUpdateRequestor.stopUpdates();
        newAuthManager.removeListener(this);
        mailService.stop();
        forecastService.shutdown();
        Analytics.shutdown();

        Mint.closeSession(this);
    }

    private void checkInternetStatus()
    {

        // Check if we are online
        ConnectivityManager cm =
                (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);

        // getActiveNetworkInfo returns null when there is no default network, which counts as
        // offline.
        NetworkInfo actNw = cm.getActiveNetworkInfo();

        // isConnectedOrConnecting also counts a network that is still connecting as online.
        isOnline = (actNw != null && actNw.isConnectedOrConnecting());
    }

    private Notification createNotification(String argTitle, String argText) {

        Intent notificationIntent = new Intent(this, AWActivityCymenex.class);
        // Request code 0 and no flags; tapping the notification opens the main activity.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        Notification n  = new Notification.Builder(this)
                .setContentTitle(argTitle)
                .setContentText(argText)
                .setSmallIcon(R.drawable.status_icon)
                .setContentIntent(pendingIntent)
                .setAutoCancel(false)
                .build();

        // PRIORITY_MIN keeps the persistent notification as unobtrusive
        // as the platform allows.
        n.priority = Notification.PRIORITY_MIN;
        return n;
    }

    public int getAndroidAppVersionCode() {
        // Stays -1 if the package lookup fails, which makes any positive required version compare
        // as newer in onCreate.
        int version = -1;

        try {
            PackageInfo pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            version = pInfo.versionCode;

        }
        catch(Exception e)
        {
            AWException.log(e);
        }

        return version;
    }

    /**
     * Persists the server's required version code and name and raises the needs-update flag at
     * once, without waiting for the next onCreate check.
     */
    public void androidAppMustBeUpdated(int requiredVersion, String requiredVersionName) {
        AWSettings.setAndroidAppRequiredVersionCode(this, requiredVersion);
        AWSettings.setAndroidAppRequiredVersionName(this, requiredVersionName);
        AWSettings.setAndroidAppNeedsUpdate(true);
    }


    private void runInForeground() {
        try {
            // A null settings object throws here; the exception is logged and the service stays in
            // the background.
            if (AWUserSettings.getGeneralSettings().usePersistentNotification) {
                startForeground(ANDROID_NOTIFICATION_ID, createNotification("Cymenex", "Connected to your Pebble"));
            }
        }catch(Exception err)
        {
            AWException.log(err);
        }
    }

    public void togglePersistentNotification(boolean on) {
        if(on) {
                runInForeground();
        }else {
            // stopForeground(true) also removes the persistent notification.
            stopForeground(true);
        }
    }

    void updateAndroidNotification(String title, String text) {
        NotificationManager mgr = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);

        mgr.notify(ANDROID_NOTIFICATION_ID, createNotification(title, text));
    }

    BroadcastReceiver mScreenStateReceiver;

    private Boolean lastDriving = null;
    private void updateMovementState(String activity) {

        // Any activity string other than "in_vehicle", compared without case, counts as not
        // driving.
        final boolean driving = activity.equalsIgnoreCase("in_vehicle");

        // Nothing is sent when the state equals the last one the server accepted; before the first
        // success lastDriving is null, so the first call always sends.
        if(lastDriving != null && driving == lastDriving) return;

        JSONObject jsonDriving = new JSONObject();

        try {
            jsonDriving.put("driving", driving);
        } catch (JSONException e) {
            // If the JSON body cannot be built, nothing is sent and the state is not recorded.
            return;
        }

        AWLog.v("Sending movement status to server");
        AWHTTPClient.putJSON(MOVEMENT_PATH, jsonDriving, new AWJSONObjectResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                AWLog.v("Sent movement status to server");
                // lastDriving changes only on success, so after a failure the same state is sent
                // again on the next call.
                lastDriving = driving;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                AWLog.v("Failed sending movement status to server");
            }
        });



    }

    @Override
    public IBinder onBind(Intent intent) {
        AWServiceLog("*** Service onBind");
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        AWServiceLog("*** Service UNBind");
        return super.onUnbind(intent);
    }

    public void onWatchConnected()
    {
        runInForeground();
    }

    public void onWatchDisconnected()
    {
        stopForeground(true);
    }

    /**
     * Starts GCM registration and then recomputes which helpers should run.
     */
    public void onServerConnected()
    {
        AWServiceLog("Server handshake established.");

        Intent i= new Intent(this, GcmRegistrationService.class);
        startService(i);

        onManagerChangedState();
    }

    /**
     * Single place that aligns helpers with the server connection: location starts only if not
     * already ready, activity updates and mail start or stop with the connection, and the event
     * queue is told in both cases.
     */
    private void onManagerChangedState()
    {
        if(newAuthManager.isConnectedToServer())
        {
            if(!locationManager.isReady()) {
                locationManager.start();
            }

            mActivityUpdateRequestor.startUpdates();
            mailService.start();
        }else
        {
            mActivityUpdateRequestor.stopUpdates();
            mailService.stop();
        }

        eventQueue.onManagerChangedState();
    }

    public void serverSync()
    {
        queueEventChain(new ServerSyncEvent());

    }

    public void onJavascriptReady()
    {
         onManagerChangedState();
    }


    @Override
    public void onSignOut() {
        onManagerChangedState();
    }

    @Override
    public void onAuthSucceeded(String name) {

        AWServiceLog("Connected to server with name:"+name);
        if(pebbleManager.isWatchConnected())
        {
            runInForeground();
        }

        onServerConnected();

        Analytics.trackEvent("authenticated", new JSONObject());

        AWUserSettings.fetchUserSettingsFromServer();
    }

    @Override
    public void onAuthenticationError(String errorMessage, ConnectionResult connectionResult) {
        onManagerChangedState();
    }


    @Override
    public void onAuthCancelled() {
        onManagerChangedState();
    }

    private static void AWServiceLog(String msg)
    {
        Log.d("CymenexService", msg);
    }

}
