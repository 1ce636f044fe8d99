/*
 * Shows one settings page, chosen by the KEY_SETTINGS_LAYOUT extra of the launching intent.
 * onCreate matches that value against the SETTINGS_LAYOUT_ constants, sets the action bar icon,
 * puts the page's fragment in the shared container and sends a page-view analytics event. The
 * title comes from the KEY_SETTINGS_TITLE extra, and an unknown layout value logs a warning and
 * finishes. onActivityResult forwards results only on the email account page.
 */
package com.cymenex.app.ui.activities;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.MenuItem;

import com.cymenex.android.R;
import com.cymenex.app.ui.fragments.AWFragmentSettingsCalendar;
import com.cymenex.app.ui.fragments.AWFragmentSettingsEmail;
import com.cymenex.app.ui.fragments.AWFragmentSettingsEmailAccount;
import com.cymenex.app.ui.fragments.AWFragmentSettingsGeneral;
import com.cymenex.app.ui.fragments.AWFragmentSettingsIMAP;
import com.cymenex.app.ui.fragments.AWFragmentSettingsNotifications;
import com.cymenex.app.ui.fragments.AWFragmentSettingsSMS;
import com.cymenex.app.ui.fragments.AWFragmentSettingsWeather;
import com.cymenex.util.Analytics;

import org.json.JSONObject;

public class AWActivitySettings extends FragmentActivity {
    /**
     * Intent extra keys; the value under KEY_SETTINGS_LAYOUT is matched against the
     * SETTINGS_LAYOUT_ constants below.
     */
    public static final String KEY_SETTINGS_LAYOUT = "SETTINGS_LAYOUT_KEY";
    public static final String KEY_SETTINGS_TITLE = "SETTINGS_TITLE_KEY";
    public static final String SETTINGS_LAYOUT_CALLS = "SETTINGS_LAYOUT_CALLS";
    public static final String SETTINGS_LAYOUT_SMS_REPLIES = "SETTINGS_LAYOUT_SMS_REPLIES";
    public static final String SETTINGS_LAYOUT_CALENDAR = "SETTINGS_LAYOUT_CALENDAR";
    public static final String SETTINGS_LAYOUT_EMAILS = "SETTINGS_LAYOUT_EMAILS";
    public static final String SETTINGS_LAYOUT_EMAIL_ACCOUNT = "SETTINGS_LAYOUT_EMAIL_ACCOUNT";
    public static final String SETTINGS_LAYOUT_GENERAL = "SETTINGS_LAYOUT_GENERAL";
    public static final String SETTINGS_LAYOUT_ALERTS = "SETTINGS_LAYOUT_ALERTS";
    public static final String SETTINGS_LAYOUT_WEATHER = "SETTINGS_LAYOUT_WEATHER";
    public static final String SETTINGS_LAYOUT_IMAP = "SETTINGS_LAYOUT_IMAP";

    /**
     * Extra key for an account's position in the stored email account list;
     * AWActivityEmailAccountGmail treats -1 or an absent value as a new account.
     */
    public static final String KEY_SETTINGS_ACCOUNT_INDEX = "SETTINGS_ACCOUNT_INDEX";
    /**
     * Extra key for a JSON string describing a new account; AWActivityEmailAccountGmail reads
     * "enabled" and "userName" from it.
     */
    public static final String KEY_SETTINGS_ACCOUNT_SETTINGS = "SETTINGS_ACCOUNT_SETTINGS";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_cymenex_settings);

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.color.cymenex_background));
        actionBar.show();

        // Precondition: the intent must carry extras holding KEY_SETTINGS_LAYOUT, or the equals
        // calls below throw NullPointerException.
        Bundle params = this.getIntent().getExtras();
        String layout = params.getString(KEY_SETTINGS_LAYOUT);
        // A screen made again (rotation) gets its fragments and back stack back from the fragment
        // manager, so the layout's fragment is committed only the first time.

        if (layout.equals(SETTINGS_LAYOUT_ALERTS)) {
            actionBar.setIcon(R.drawable.ic_alert_small);

            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            // The transaction is built on recreation too, but it is committed only when
            // savedInstanceState is null.
            ft.replace(R.id.settings_activity_container, AWFragmentSettingsNotifications.create());
            if (savedInstanceState == null) ft.commit();

            Analytics.trackEvent("Alert Settings Page View", new JSONObject());
        }
        else if (layout.equals(SETTINGS_LAYOUT_CALLS)) {
            actionBar.setIcon(R.drawable.ic_phone_small);
        }

        else if (layout.equals(SETTINGS_LAYOUT_SMS_REPLIES)) {
            actionBar.setIcon(R.drawable.ic_sms_small);

            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.settings_activity_container, AWFragmentSettingsSMS.create());
            if (savedInstanceState == null) ft.commit();

            Analytics.trackEvent("SMS Settings Page View", new JSONObject());
        }

        else if (layout.equals(SETTINGS_LAYOUT_CALENDAR)) {
            actionBar.setIcon(R.drawable.ic_calendar_small);

            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.settings_activity_container, AWFragmentSettingsCalendar.create());
            if (savedInstanceState == null) ft.commit();

            Analytics.trackEvent("Calendar Settings Page View", new JSONObject());
        }

        else if (layout.equals(SETTINGS_LAYOUT_EMAILS)) {
            actionBar.setIcon(R.drawable.ic_mail_small);

            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.settings_activity_container, AWFragmentSettingsEmail.create());
            if (savedInstanceState == null) ft.commit();

            Analytics.trackEvent("Email Settings Page View", new JSONObject());
        }

        else if (layout.equals(SETTINGS_LAYOUT_WEATHER)) {
            actionBar.setIcon(R.drawable.ic_weather_small);

            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.settings_activity_container, AWFragmentSettingsWeather.create());
            if (savedInstanceState == null) ft.commit();

            Analytics.trackEvent("Weather Settings Page View", new JSONObject());
        }

        else if (layout.equals(SETTINGS_LAYOUT_GENERAL)) {
            actionBar.setIcon(R.drawable.ic_watch_small);

            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.settings_activity_container, AWFragmentSettingsGeneral.create());
            if (savedInstanceState == null) ft.commit();

            Analytics.trackEvent("General Settings Page View", new JSONObject());
        }

        else if (layout.equals(SETTINGS_LAYOUT_EMAIL_ACCOUNT)) {
            actionBar.setIcon(R.drawable.ic_mail_small);

            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.settings_activity_container, AWFragmentSettingsEmailAccount.create());
            if (savedInstanceState == null) ft.commit();

            Analytics.trackEvent("Email Account Settings Page View", new JSONObject());
        }
                
        else if (layout.equals(SETTINGS_LAYOUT_IMAP)) {
        	actionBar.setIcon(R.drawable.ic_mail_small);
        	FragmentManager fm = getSupportFragmentManager();
        	FragmentTransaction ft = fm.beginTransaction();
        	// Only the IMAP fragment receives the whole extras bundle, so it reads its settings
        	// from the same intent.
        	ft.replace(R.id.settings_activity_container, AWFragmentSettingsIMAP.create(params));
        	if (savedInstanceState == null) ft.commit();
        	
        	Analytics.trackEvent("IMAP Account Settings Page View", new JSONObject());
        }

        else {
            // finish() does not return, so the title below is still set before the activity
            // closes.
            Log.w("AWActivitySettings", "Unrecognized layout ID: " + layout);
            finish();
        }

        // Falls back to "Settings" when the intent has no title extra.
        String title = params.getString(KEY_SETTINGS_TITLE, "Settings");
        setTitle(title);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Reads the layout extra again; on every other page this method does nothing beyond the
        // superclass call.
        if (this.getIntent().getExtras().getString(AWActivitySettings.KEY_SETTINGS_LAYOUT).equals(
                AWActivitySettings.SETTINGS_LAYOUT_EMAIL_ACCOUNT)) {
            Fragment f = getSupportFragmentManager().findFragmentById(R.id.settings_activity_container);
            AWFragmentSettingsEmailAccount account = (AWFragmentSettingsEmailAccount) f;
            // Passes the request code, result code and data unchanged to the fragment in the
            // container, which on this page is the one committed in onCreate.
            f.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Every menu item, including the up button, acts as back.
        onBackPressed();
        return true;
    }
}
