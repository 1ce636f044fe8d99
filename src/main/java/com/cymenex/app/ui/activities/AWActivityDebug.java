/*
 * Runs a debug screen that starts CymenexService, binds to it while visible and uses it from
 * button handlers to trigger test actions. These refresh SMS read state, inject a fake incoming
 * SMS, post a test notification, launch the Pebble watch app with a functional test and sync use
 * cases. It hosts AuthFragment2 and acts as its delegate, handing it the service's AuthManager2
 * and forwarding activity results to it. Handlers that need the bound service return early until
 * onServiceConnected has stored it, while others reach the service through startService intents or
 * its static getInstance.
 */
package com.cymenex.app.ui.activities;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cymenex.android.R;
import com.cymenex.app.CymenexApplication;
import com.cymenex.app.authenticator.AuthFragment2;
import com.cymenex.background.CymenexService;
import com.cymenex.models.ReceivedSms;
import com.cymenex.pebble.FunctionalTest;
import com.cymenex.pebble.PebbleIO;
import com.cymenex.server.AuthManager2;
import com.cymenex.util.SMSUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.SignInButton;

import java.util.ArrayList;
import java.util.Date;

/**
 * Debug screen whose buttons send commands to CymenexService. It binds to the service between
 * onStart and onStop.
 */
public class AWActivityDebug extends FragmentActivity implements AuthFragment2.AuthFragmentDelegate {

    private CymenexService cymenexService;
    private AuthFragment2 authFrag;

    /**
     * Name of the private SharedPreferences file, and the key in it, that initScreen reads to
     * prefill the image URL field.
     */
    private String DEBUG_PREF = "cymenex_debug";
    private String IMAGE_URL_PREF = "debug_load_image_url";

    /**
     * True from a successful bindService in onStart until onStop unbinds.
     */
    boolean bound = false;
    /**
     * Static, so the fake SMS numbering keeps counting across recreations of this activity within
     * the same process.
     */
    static int sSMSCounter = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature must run before content is added; calling it after setContentView
        // throws AndroidRuntimeException.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cymenex_debug);

        // initScreen looks up views by id, so it must follow setContentView.
        initScreen();

        authFrag = (AuthFragment2) getSupportFragmentManager()
                .findFragmentById(R.id.auth_fragment);

        //Disable the button
        findViewById(R.id.auth_reset_button).setVisibility(View.INVISIBLE);


        Intent serviceIntent = new Intent(this, CymenexService.class);
        // Starting the service, not only binding to it, keeps it running after onStop unbinds.
        startService(serviceIntent);
    }


    // implementation of the AuthFragment2.AuthFragmentDelegate method
    @Override
    public AuthManager2 getAuthManager() {
        // Uses the service's static instance, not the bound cymenexService field.
        return CymenexService.getInstance().getAuthManager();
    }

    @Override
    public void authFragmentCompletedSuccessfully() {


    }

    @Override
    public void authFragmentFailedWithError() {



    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Bind to CymenexService
        Intent intent = new Intent(this, CymenexService.class);
        // Paired with the unbind in onStop. cymenexService is set only once onServiceConnected runs,
        // and the button handlers that use it wait for that.
        bound = this.bindService(intent, cymenexConnection, Context.BIND_AUTO_CREATE);

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Refreshes the sign-in button label each time the screen comes back to the foreground.
        authFrag.updateSignInButtonText();
        // Register to receive server change messages
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter("serverChanged"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregister since the activity is not visible
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Unbinding a connection that is not bound throws IllegalArgumentException. bound is set
        // by the bind in onStart and stays set, until here, whether or not the service has
        // connected or has since died.
        if (bound) {
            unbindService(cymenexConnection);
            bound = false;
        }
    }


    @Override
    public void onActivityResult(int requestCode, int responseCode, Intent intent) {
        super.onActivityResult(requestCode, responseCode, intent);
        Fragment fragment = this.getSupportFragmentManager()
                .findFragmentById(R.id.auth_fragment);
        // Every activity result is passed on to the auth fragment when the fragment is found.
        if (fragment != null)
            fragment.onActivityResult(requestCode, responseCode, intent);
    }

    public void onSessionSuccess() {
        runOnUiThread(new Runnable() {
            public void run() {
            }
        });
    }

    public void onSessionError(String errorText) {
        runOnUiThread(new Runnable() {
            public void run() {

            }
        });

    }

    public void onPlusConnectionFailure(ConnectionResult result) {
        Log.d("CymenexJS", "plus connection failure received by carouselactivity");

        runOnUiThread(new Runnable() {
            public void run() {

            }
        });
    }


    private ServiceConnection cymenexConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to CymenexService, cast the IBinder and get
            // the CymenexService instance
            CymenexService.LocalBinder binder = (CymenexService.LocalBinder) service;
            cymenexService = binder.getService();
            // bound is already true when bindService succeeded in onStart, so this does not change
            // the check in onStop.
            bound = true;

        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // The binding stays until onStop unbinds it; Android connects again if the service
            // restarts.
        }

    };

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                // Only the "serverChanged" action is handled, matching the filter registered in
                // onResume.
                if (intent.getAction().equals("serverChanged")) {
                    runOnUiThread(new Runnable() {
                        public void run() {

                        }
                    });

                }
            }
        }
    };


    /**
     * Posts to the UI thread so it can be called from any thread; the toast uses the application
     * context.
     */
    public void showToast(final String text){
        runOnUiThread(new Runnable() {
            public void run() {
                Toast toast = Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT);
                toast.show();
            }
        });
    }


    /**
     * Overloads Activity.setTitle(CharSequence) for String arguments and writes the layout's own
     * title_text view, not the window title, on the UI thread.
     */
    public void setTitle(final String text){
        runOnUiThread(new Runnable() {
            public void run() {
                TextView titleText = (TextView) findViewById(R.id.title_text);
                titleText.setText(text);
            }
        });
    }

    private void initScreen(){
        //Initialize Text Fields
        EditText editText = (EditText) findViewById(R.id.image_url);
        SharedPreferences sp = getSharedPreferences(DEBUG_PREF, MODE_PRIVATE);
        // A missing key yields "" and leaves the field empty.
        String url = sp.getString(IMAGE_URL_PREF, "");
        char[] urlArray = url.toCharArray();
        // Passes the whole string as a character range from 0 to its length.
        editText.setText(urlArray, 0, url.length());

        //Initialize Buttons
        setButtonListeners();
    }


    private void setButtonListeners(){

        findViewById(R.id.auth_reset_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        findViewById(R.id.download_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap before the service has connected does nothing.
                if (cymenexService == null)
                    return;
                cymenexService.getPebbleManager().getSmsUseCase()
                        .updateSMSReadState(cymenexService);
            }
        });

        findViewById(R.id.fake_sms_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap before the service has connected does nothing.
                if (cymenexService == null)
                    return;
                ArrayList<ReceivedSms> messageList = new ArrayList<>();
                // Incremented before the text is built, so the first press sends "Test Message 1"
                // and the third "Test Message 3".
                sSMSCounter++;

                String from = "+15555550100";
                String text = "Test Message " + sSMSCounter + " from the phone. " + "And lets make this a really long one so it's more than one screen at least $Urgent";
                long timestamp = new Date().getTime();
                ReceivedSms message = new ReceivedSms(text, from, timestamp);
                messageList.add(message);

                // The intent goes through the service's own context; startService delivers it to
                // the running service rather than starting a second one.
                Intent intent = new Intent(cymenexService, CymenexService.class);
                // Sends the "message" code together with the SMS list to CymenexService.
                intent.putExtra("message", 3005);
                intent.putExtra("smsObjects", messageList);
                cymenexService.startService(intent);
            }
        });

        findViewById(R.id.image_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });


        findViewById(R.id.press_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The builder's context is CymenexService's static instance, not this activity.
                Notification notification  = new NotificationCompat.Builder(CymenexService.getInstance())
                        .setSmallIcon(R.drawable.ic_alert)
                        .setContentTitle("Notification Title")
                        .setContentText("Notification Message")
                        .setTicker("Ticker Text")
                        .setAutoCancel(true)
                        .setNumber(1)
                        .getNotification();

                // The |= keeps whatever default bits the builder set and adds sound and lights.
                notification.defaults |= Notification.DEFAULT_SOUND;
                notification.defaults |= Notification.DEFAULT_LIGHTS;

                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                // id is local and starts at 0 on every tap, so each notification is posted as tag
                // "tag", id 0 and replaces the one from the previous tap; setAutoCancel removes it
                // when the user taps it.
                int id = 0;
                notificationManager.notify("tag",id++, notification);

            }
        });

        findViewById(R.id.pebb_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doPebble();

            }
        });

        findViewById(R.id.sync_use_cases_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                syncUseCases();
            }
        });

        findViewById(R.id.set_needs_update_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });


    }

    private void runDebugScriptAction() {
        SMSUtils.getPhoneNumberFromEmail(this, "tester@company.example");
    }

    private void doPebble() {
        // Launches the watch app and then runs the functional test, both with the application
        // context rather than this activity.
        PebbleIO.launchWatchApp(CymenexApplication.getAppContext());
        FunctionalTest.runTest(CymenexApplication.getAppContext());
    }

    private void syncUseCases() {
        Intent i = new Intent(this, CymenexService.class);
        // Sends message code 3003 to the service; because it uses startService from the activity,
        // it works before the service has connected.
        i.putExtra("message", 3003);
        startService(i);

    }


    /**
     * Sets the first direct TextView child of the button to buttonText and stops there; a button
     * with no such child is left unchanged.
     */
    protected void setGooglePlusButtonText(SignInButton signInButton,
                                           String buttonText) {
        // Find the TextView that is inside of the SignInButton and set its text
        for (int i = 0; i < signInButton.getChildCount(); i++) {
            View v = signInButton.getChildAt(i);

            if (v instanceof TextView) {
                TextView tv = (TextView) v;
                tv.setText(buttonText);

                return;
            }
        }
    }
}
