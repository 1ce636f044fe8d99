/*
 * Keeps the app's settings as static state backed by one private SharedPreferences file, read and
 * written through the typed get/set helpers near the end of the class. Most getters and setters
 * map one key to one stored value. SMS settings and email accounts are stored as JSON through Gson
 * and cached in static fields after the first load, so later reads come from memory. The primary
 * account email is kept under its own key and mirrored into the email account list, and every save
 * of that list notifies the mail service. The update flag and the current app version are never
 * persisted and reset when the process restarts.
 */
package com.cymenex.settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.cymenex.app.ui.ContactsHelper;
import com.cymenex.background.CymenexService;
import com.cymenex.util.AWException;
import com.cymenex.util.Analytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

public class AWSettings {

    /**
     * Name of the preferences file that every helper below opens in MODE_PRIVATE, so all keys in
     * this class share one file.
     */
    private static final String CYMENEX_SETTINGS_SP_KEY = "Cymenex_Settings";
    private static final String ACCOUNT_EMAIL_KEY = "AccountEmail";
    private static final String SMS_SETTINGS = "SMSSettings";
    private static final String INSTALL_DATE_TIME = "InstallDateTime";
    private static final String COMPLETED_TUTORIALS  = "CompletedTutorials";
    private static final String DISPLAY_NAME_KEY = "DisplayName";
    private static final String AUTO_POPULATED_UNSTARRED_CONTACTS = "AutoPopulatedUnstarredContacts";
    private static final String HAS_ON_BOARDED = "HasOnBoarded";
    private static final String SILENT_WHEN_SCREEN_ON = "SilentWhenScreenOn";
    private static final String NUM_ANDROID_APP_LAUNCHES = "NumAndroidAppLaunches";
    private static final String NUM_PEBBLE_APP_LAUNCHES = "NumPebbleAppLaunches";
    private static final String ANDROID_APP_REQUIRED_VERSION_CODE = "AndroidAppRequiredVersionCode";
    private static final String ANDROID_APP_REQUIRED_VERSION_NAME = "AndroidAppRequiredVersionName";
    private static final String CURRENT_PEBBLE_APP_VERSION = "CurrentPebbleAppVersion";
    private static final String EMAIL_SETTINGS_KEY = "EmailSettings";
    /**
     * Set once the filter mode and label whitelist of the old email settings have been copied into
     * a newly created primary account.
     */
    private static final String HAS_MIGRATED_EMAIL = "EmailSettingsHasBeenMigrated";

    private static final String HAS_SET_ALIAS = "HasSetAlias";
    private static final String STAT_HAS_OPENED_SEND_SMS_CARD_ONCE = "StatHasOpenedSendSMSCard";
    private static final String STAT_HAS_OPENED_REPLY_TO_SMS_ONCE = "StatHasOpenedSMSReplyController";
    private static final String HAS_CHOSEN_TO_HEART = "HasChosenToHeart";
    private static final String HAS_CHOSEN_TO_SHARE_SMS = "HasChosenToShareSMS";
    private static final String HAS_CHOSEN_TO_RATE = "HasChosenToRate";


    /**
     * Once non-null, getSmsSettings returns this without reading storage, so changes made to the
     * stored JSON by other code are not seen until the process restarts.
     */
    private static SMSSettings smsSettings;
    private static boolean androidAppNeedsUpdate = false;
    /**
     * getEmailAccounts hands out this same list, so a caller's changes reach the cache right away
     * but reach storage only through setEmailAccounts.
     */
    private static ArrayList<EmailAccountSettings> cachedEmailAccounts;
    private static int currentAndroidAppVersion = 0 ;

    public static int getCurrentAndroidAppVersion()
    {
        return currentAndroidAppVersion;
    }

    public static void setCurrentAndroidAppVersion(int version)
    {
        currentAndroidAppVersion = version;
    }

    private static boolean hasMigratedEmail(Context c) {

        return getBooleanInSP(HAS_MIGRATED_EMAIL, false, c);
    }

    /**
     * Applies an address change to the first account flagged primary: a null or empty address
     * removes it, any other address replaces its userName, and the loop stops there, so any later
     * primary account is left alone. The list edited here is the cached list itself, and
     * setEmailAccounts then persists it and notifies the mail service.
     */
    private static void updatePrimaryAccountEmailSettings(String newEmailAddress, Context c) {

        ArrayList<EmailAccountSettings> accounts = getEmailAccounts(c);

        boolean removeAccount = newEmailAddress == null || newEmailAddress.equals("");
        boolean foundAccount = false;

        for (int i = 0; i < accounts.size(); i++) {

            EmailAccountSettings current = accounts.get(i);
            if (!current.primary) {
                continue;
            } else if (removeAccount) {
                // Removing at index i is safe only because the loop breaks right after, so no
                // element gets skipped.
                accounts.remove(i);
            } else {
                current.userName = newEmailAddress;
            }
            foundAccount = true;
            break;

        }

        // With no primary account and an empty address nothing is added, but the unchanged list is
        // still written back and the mail service is still notified.
        if (!foundAccount && !removeAccount) { // just add a new one

            EmailAccountSettings newAccount = new EmailAccountSettings();
            newAccount.accountType = "Gmail";

            newAccount.userName = newEmailAddress;
            newAccount.enabled = true;
            newAccount.primary = true;

            // The migration runs only when a new primary account is created and the flag is still
            // unset; after it the flag stays true, so a later new account starts from
            // EmailAccountSettings defaults.
            if (!hasMigratedEmail(c)) { // transfer this stuff over to the new settings store:

                AWUserSettingsTypes.EmailSettings oldEmailSettings = AWUserSettings.getEmailSettings();
                // AllowAll in the old settings maps to AllowAll, and every other old mode maps to
                // AllowNone.
                newAccount.filter.mode = oldEmailSettings.mode.equals(AWUserSettingsTypes.FilterMode.AllowAll) ?
                        EmailAccountSettings.EmailFilter.EmailWhiteListMode.AllowAll : EmailAccountSettings.EmailFilter.EmailWhiteListMode.AllowNone;

                newAccount.filter.labelWhiteList = oldEmailSettings.labelWhiteList;
                setBooleanInSP(HAS_MIGRATED_EMAIL, true, c);
            }

            accounts.add(newAccount);
        }

        setEmailAccounts(c, accounts);
    }

    /**
     * Stores the address, then refreshes the account list when the address changed, when none was
     * stored before, or when migration has not run yet. For example, an old "a@x" followed by a
     * new "a@x" with migration done skips the refresh, while an old null followed by "" still runs
     * it and removes the primary account.
     */
    public static void setPrimaryAccountEmail(Context c, String eMail)
    {
        String oldEmail = getStringInSP(ACCOUNT_EMAIL_KEY, null, c);

        if (eMail == null || eMail.isEmpty())
        {
            removePrimaryAccountEmail(c);
        }
        setStringInSP(ACCOUNT_EMAIL_KEY, eMail, c);

        if (oldEmail == null || !oldEmail.equals(eMail) || !hasMigratedEmail(c)) {

            updatePrimaryAccountEmailSettings(eMail, c);
        }
    }

    public static void  removePrimaryAccountEmail(Context c)
    {
        removeKey(ACCOUNT_EMAIL_KEY,c);
    }

    /**
     * Returns "" rather than null when no address was ever stored.
     */
    public static String getPrimaryAccountEmail(Context c)
    {
        return getStringInSP(ACCOUNT_EMAIL_KEY,"",c);
    }

    /**
     * Loads the SMS settings once per process: cached JSON is parsed, a parse failure is logged
     * and falls back to defaults, and the analytics contact count is set only when the settings
     * came from storage.
     */
    public static SMSSettings getSmsSettings(Context c) {
        if (smsSettings != null)
            return smsSettings;

        String smsSettingsString = getStringInSP(SMS_SETTINGS, null, c);
        if (smsSettingsString != null) {
            try {
                smsSettings =  SMSSettings.fromJsonString(smsSettingsString);
            }
            catch(Exception e)
            {
                AWException.log(e);
            }
        }
        if (smsSettings == null) {
            smsSettings = new SMSSettings();
        } else {
            try {
                Analytics.setPersistentProperty("num_favorite_contacts", smsSettings.quickContacts.size());
            }
            catch(Exception e)
            {
                AWException.log(e);
            }
        }

        boolean autoPopulated = getBooleanInSP(AUTO_POPULATED_UNSTARRED_CONTACTS,false,c);

        // Because of the early return above, this check runs only on the first load in each
        // process, and the stored flag makes it take effect once per install.
        if (!autoPopulated) { // quick contacts have not been auto-populated yet

            // An empty list is filled from the device favorites; a list of more than one is
            // reordered by SMS frequency; exactly one contact is left as is, yet the flag is still
            // set.
            if (smsSettings.quickContacts.isEmpty()) {

                smsSettings.quickContacts = com.cymenex.app.ui.ContactsHelper.favoriteContacts(c);
                setSmsSettings(c, smsSettings);
            } else if (smsSettings.quickContacts.size() > 1) {
                com.cymenex.app.ui.ContactsHelper.sortBySMSFrequencyOverPastMonth(c, smsSettings.quickContacts);
                setSmsSettings(c, smsSettings);
            }
            setBooleanInSP(AUTO_POPULATED_UNSTARRED_CONTACTS, true, c);
        }

        return smsSettings;
    }

    /**
     * Any failure while reading or parsing is swallowed and yields a new empty list, so callers
     * get a list even when the stored JSON is damaged.
     */
    public static ArrayList<String> getCompletedTutorials(Context c) {

        try {
            String tutorialsString = getStringInSP(COMPLETED_TUTORIALS, null, c);

            if (tutorialsString != null) {

                Gson gson = new Gson();
                return gson.fromJson(tutorialsString,new TypeToken<ArrayList<String>>(){}.getType());
            }
        }
        catch(Exception ex) { }

        return new ArrayList<String>();
    }

    /**
     * Read, add and write back with no duplicate check, so storing the same name twice records it
     * twice.
     */
    public static void storeCompletedTutorial(Context c, String tutorialName) {
        ArrayList<String> tutorials = getCompletedTutorials(c);
        tutorials.add(tutorialName);
        try {
            Gson gson = new Gson();
            String storeTutorialsString = gson.toJson(tutorials);
            setStringInSP(COMPLETED_TUTORIALS, storeTutorialsString, c);
        } catch (Exception ex) {
            AWException.log(ex);
        }
    }

    /**
     * The cache is replaced before serializing, so if serializing or writing throws, memory holds
     * the new settings while storage keeps the old ones.
     */
    public static void setSmsSettings(Context c, SMSSettings settings) {
        try {
            smsSettings = settings;
            String smsSettingsString = SMSSettings.createJsonString(settings);
            setStringInSP(SMS_SETTINGS, smsSettingsString, c);
            Analytics.setPersistentProperty("num_favorite_contacts", settings.quickContacts.size());
        } catch (Exception e) {
            AWException.log(e);
        }
    }

    public static String getDisplayName(Context c) {
        return getStringInSP(DISPLAY_NAME_KEY,"", c);
    }
    public static void  setDisplayName(Context c, String displayName) {
        setStringInSP(DISPLAY_NAME_KEY, displayName, c);
    }
    public static long getInstallDateTime(Context c) {
        return getLongInSP(INSTALL_DATE_TIME, 0, c);
    }
    public static void  setInstallDateTime(Context c, long dateTime) {
        setLongInSP(INSTALL_DATE_TIME, dateTime, c);
    }
    public static void setHasOnBoarded(Context c, boolean hasOnBoarded) {
        setBooleanInSP(HAS_ON_BOARDED, hasOnBoarded, c);
    }
    public static boolean getHasOnBoarded(Context c) {
        return getBooleanInSP(HAS_ON_BOARDED, false, c);
    }
    public static void setSilentWhenScreenOn(Context c, boolean value) {
        setBooleanInSP(SILENT_WHEN_SCREEN_ON, value, c);
    }
    public static boolean getSilentWhenScreenOn(Context c) {
        return getBooleanInSP(SILENT_WHEN_SCREEN_ON, false, c);
    }
    public static void setHasOpenedSendSMSCard(Context c) {
        setBooleanInSP(STAT_HAS_OPENED_SEND_SMS_CARD_ONCE,true,c);
    }
    public static boolean getHasOpenedSendSMSCard(Context c) {
        return getBooleanInSP(STAT_HAS_OPENED_SEND_SMS_CARD_ONCE,false,c);
    }
    public static void setHasOpenedSMSReplyController(Context c) {
        setBooleanInSP(STAT_HAS_OPENED_REPLY_TO_SMS_ONCE,true,c);
    }
    public static boolean getHasOpenedSMSReplyController(Context c) {
        return getBooleanInSP(STAT_HAS_OPENED_REPLY_TO_SMS_ONCE,false,c);
    }
    public static void setHasSetAlias(Context c, boolean value) {
        setBooleanInSP(HAS_SET_ALIAS,value,c);
    }
    public static boolean getHasSetAlias(Context c) {
        return getBooleanInSP(HAS_SET_ALIAS,false,c);
    }
    public static void setHasChosenToHeart(Context c, boolean value) {
        setBooleanInSP(HAS_CHOSEN_TO_HEART,value,c);
    }
    public static boolean getHasChosenToHeart(Context c) {
        return getBooleanInSP(HAS_CHOSEN_TO_HEART,false,c);
    }
    public static void setHasChosenToShareSMS(Context c, boolean value) {
        setBooleanInSP(HAS_CHOSEN_TO_SHARE_SMS,value,c);
    }
    public static boolean getHasChosenToShareSMS(Context c) {
        return getBooleanInSP(HAS_CHOSEN_TO_SHARE_SMS,false,c);
    }
    public static void setHasChosenToRate(Context c, boolean value) {
        setBooleanInSP(HAS_CHOSEN_TO_RATE,value,c);
    }
    public static boolean getHasChosenToRate(Context c) {
        return getBooleanInSP(HAS_CHOSEN_TO_RATE,false,c);
    }
    /**
     * Starts from 0 when never stored, so the first call stores 1.
     */
    public static void incrementNumAndroidAppLaunches(Context c) {
        int numLaunches = getIntInSP(NUM_ANDROID_APP_LAUNCHES, c,0);
        numLaunches++;
        setIntInSP(NUM_ANDROID_APP_LAUNCHES,numLaunches,c);
    }
    public static int getNumAndroidAppLaunches(Context c) {
        return getIntInSP(NUM_ANDROID_APP_LAUNCHES, c,0);
    }
    public static void incrementNumPebbleAppLaunches(Context c) {
        int numLaunches = getIntInSP(NUM_PEBBLE_APP_LAUNCHES, c,0);
        numLaunches++;
        setIntInSP(NUM_PEBBLE_APP_LAUNCHES,numLaunches,c);
    }
    public static int getNumPebbleAppLaunches(Context c) {
        return getIntInSP(NUM_PEBBLE_APP_LAUNCHES, c,0);
    }
    public static void setAndroidAppRequiredVersionCode(Context c, int versionCode) {
        setIntInSP(ANDROID_APP_REQUIRED_VERSION_CODE, versionCode, c);
    }
    /**
     * Returns 0 when no required version has been stored.
     */
    public static int getAndroidAppRequiredVersionCode(Context c) {
        return getIntInSP(ANDROID_APP_REQUIRED_VERSION_CODE, c,0);
    }
    public static void setAndroidAppNeedsUpdate(boolean needsUpdate) {
        androidAppNeedsUpdate = needsUpdate;
    }
    public static boolean getAndroidAppNeedsUpdate() {
        return androidAppNeedsUpdate;
    }
    public static void setAndroidAppRequiredVersionName(Context c, String versionName) {
        setStringInSP(ANDROID_APP_REQUIRED_VERSION_NAME, versionName, c);
    }
    public static String getAndroidAppRequiredVersionName(Context c) {
        // Returns null, not "", when no version name has been stored.
        return getStringInSP(ANDROID_APP_REQUIRED_VERSION_NAME, null, c);
    }
    public static void setCurrentPebbleAppVersion(Context c, int value) {
        setIntInSP(CURRENT_PEBBLE_APP_VERSION, value, c);
    }

    /**
     * The default of -1 separates "never stored" from a stored version of 0.
     */
    public static int getCurrentPebbleAppVersion(Context c) {
        return getIntInSP(CURRENT_PEBBLE_APP_VERSION,c,-1);
    }

    /**
     * Loads lazily: a missing key caches a new empty list, and after that the returned list is the
     * cached instance, not a copy.
     */
    public static ArrayList<EmailAccountSettings> getEmailAccounts(Context c) {

        if (cachedEmailAccounts == null) {

            String emailAccountsString = getStringInSP(EMAIL_SETTINGS_KEY, null, c);

            if (emailAccountsString != null) {
                cachedEmailAccounts = EmailAccountSettings.fromJsonArrayString(emailAccountsString);
            } else {
                cachedEmailAccounts = new ArrayList<EmailAccountSettings>();
            }
        }


        return cachedEmailAccounts;
    }

    /**
     * An index out of range is logged and gives null; for example, index 2 on a two-account list
     * returns null.
     */
    public static EmailAccountSettings getEmailAccount(Context c, int index) {

        EmailAccountSettings retVal = null;
        try {
            retVal = getEmailAccounts(c).get(index);
        } catch (Exception ex) {
            AWException.log(ex);
        }
        return retVal;
    }

    /**
     * The given list becomes the cache as is, is written as a JSON array, and the mail service is
     * notified only after the write, so a re-read during the notification sees the new accounts.
     */
    public static void setEmailAccounts(Context c, ArrayList<EmailAccountSettings> accounts) {

        cachedEmailAccounts = accounts;
        String toStore = EmailAccountSettings.createJsonArrayString(accounts);
        setStringInSP(EMAIL_SETTINGS_KEY, toStore, c);

        CymenexService.getInstance().getMailService().notifySettingsChanged();
    }

    /**
     * All helpers open the same preferences file; the setters call apply(), which updates the
     * in-memory values at once and writes to disk in the background, so a get right after a set
     * sees the new value.
     */
    public static String getStringInSP(String key, String defaultValue, Context context) {
        SharedPreferences sp = context.getSharedPreferences(CYMENEX_SETTINGS_SP_KEY, Context.MODE_PRIVATE);
        return sp.getString(key, defaultValue);
    }
    public static void setStringInSP(String key, String value, Context context) {
        SharedPreferences sp = context.getSharedPreferences(CYMENEX_SETTINGS_SP_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(key,value);
        editor.apply();
    }

    public static void setIntInSP(String key, int value, Context context) {
        SharedPreferences sp = context.getSharedPreferences(CYMENEX_SETTINGS_SP_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(key, value);
        editor.apply();
    }
    /**
     * Unlike the string, long and boolean getters, this one takes the context before the default
     * value.
     */
    public static int getIntInSP(String key, Context context, int defaultVal) {
        SharedPreferences sp = context.getSharedPreferences(CYMENEX_SETTINGS_SP_KEY, Context.MODE_PRIVATE);
        return sp.getInt(key, defaultVal);
    }
    public static void setLongInSP(String key, long value, Context context) {
        SharedPreferences sp = context.getSharedPreferences(CYMENEX_SETTINGS_SP_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong(key,value);
        editor.apply();
    }

    public static long getLongInSP(String key, long defaultVal, Context context) {
        SharedPreferences sp = context.getSharedPreferences(CYMENEX_SETTINGS_SP_KEY, Context.MODE_PRIVATE);
        return sp.getLong(key, defaultVal);
    }

    public static boolean getBooleanInSP(String key, boolean defaultVal, Context context) {
        SharedPreferences sp = context.getSharedPreferences(CYMENEX_SETTINGS_SP_KEY, Context.MODE_PRIVATE);
        return sp.getBoolean(key, defaultVal);
    }

    public static void setBooleanInSP(String key, boolean value, Context context) {
        SharedPreferences sp = context.getSharedPreferences(CYMENEX_SETTINGS_SP_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(key,value);
        editor.apply();
    }

    /**
     * Deletes the key so that the next read returns the caller's default.
     */
    private static void removeKey(String key, Context context) {
        SharedPreferences sp = context.getSharedPreferences(CYMENEX_SETTINGS_SP_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.remove(key);
        editor.apply();
    }

    /**
     * Serialized by Gson through its public fields; a new instance starts with no quick contacts
     * and three preset quick messages.
     */
    public static class SMSSettings {
        public ArrayList<com.cymenex.app.ui.ContactsHelper.AWContact> quickContacts;
        public ArrayList<String> quickMessages;

        public SMSSettings() {
            quickContacts = new ArrayList<com.cymenex.app.ui.ContactsHelper.AWContact>();
            quickMessages = new ArrayList<String>();
            quickMessages.add("I'm on my way");
            quickMessages.add("When will you be home?");
            quickMessages.add("How is your day going?");

        }

        /**
         * Returns "" for an empty list; otherwise returns the display name of the first contact in
         * list order.
         */
        public String getFirstContactName() {
            if (quickContacts.size() == 0)
                return "";

            return ((com.cymenex.app.ui.ContactsHelper.AWContact)quickContacts.toArray()[0]).getDisplayName();
        }

        public static String createJsonString(SMSSettings settings) {
            Gson gson = new Gson();
            return gson.toJson(settings);
        }

        public static SMSSettings fromJsonString(String jsonString) {
            Gson gson = new Gson();
            return gson.fromJson(jsonString, new TypeToken<SMSSettings>(){}.getType());
        }
    }
}
