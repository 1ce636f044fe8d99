/*
 * Holds the user's settings as process-wide static state and keeps them in step with the server.
 * Each setter replaces one stored value and passes it to SettingsUploadHelper for upload.
 * fetchUserSettingsFromServer starts two independent GET requests. The settings reply is parsed
 * into the static fields, and the calendar reply fills calendarFriendlyNames, sets
 * settingsReceived and sends SETTINGS_RECEIVED_BROADCAST through LocalBroadcastManager. Getters
 * return the stored objects themselves, so a caller that edits one in place changes the shared
 * value without uploading it.
 */
package com.cymenex.settings;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.cymenex.AWHTTPClient;
import com.cymenex.background.CymenexService;
import com.cymenex.background.ForecastService;
import com.cymenex.models.Taxonomy;
import com.cymenex.server.AWJSONArrayResponseHandler;
import com.cymenex.server.AWJSONObjectResponseHandler;
import com.cymenex.util.AWException;
import com.cymenex.util.AWLog;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AWUserSettings {

    // Settings
    private static AWUserSettingsTypes.CannedResponses responsesSMS = new AWUserSettingsTypes.CannedResponses();

    // Setters also upload the new value to the server

    public static AWUserSettingsTypes.CannedResponses getResponsesSMS() {
        return responsesSMS;
    }

    /**
     * The field is assigned before the upload helper runs, so getResponsesSMS returns the new
     * object even if the upload call throws; the same order holds in every setter below.
     */
    public static void setResponsesSMS(AWUserSettingsTypes.CannedResponses responsesSMS) {
        AWUserSettings.responsesSMS = responsesSMS;
        SettingsUploadHelper.sendSMSQuickRepliesToServer(responsesSMS);
    }

    private static AWUserSettingsTypes.CannedResponses responsesCalendar = new AWUserSettingsTypes.CannedResponses();

    public static AWUserSettingsTypes.CannedResponses getResponsesCalendar() {
        return responsesCalendar;
    }

    public static void setResponsesCalendar(AWUserSettingsTypes.CannedResponses responsesCalendar) {
        AWUserSettings.responsesCalendar = responsesCalendar;
        SettingsUploadHelper.sendCalendarQuickRepliesToServer(responsesCalendar);
    }

    /**
     * The null argument takes the constructor's default branch: every channel keeps its built-in
     * vibration, and do-not-disturb stays off until a server reply is parsed.
     */
    private static AWUserSettingsTypes.NotificationSettings notificationSettings = new AWUserSettingsTypes.NotificationSettings(null);

    public static AWUserSettingsTypes.NotificationSettings getNotificationSettings() {
        return notificationSettings;
    }

    public static void setNotificationSettings(AWUserSettingsTypes.NotificationSettings notificationSettings) {
        AWUserSettings.notificationSettings = notificationSettings;
        SettingsUploadHelper.sendNotificationSettingsToServer(notificationSettings);
    }

    private static AWUserSettingsTypes.EmailSettings emailSettings = new AWUserSettingsTypes.EmailSettings();

    public static AWUserSettingsTypes.EmailSettings getEmailSettings() {
        return emailSettings;
    }

    public static void setEmailSettings(AWUserSettingsTypes.EmailSettings emailSettings) {
        AWUserSettings.emailSettings = emailSettings;
        SettingsUploadHelper.sendEmailSettingsToServer(emailSettings);
    }

    private static AWUserSettingsTypes.FilterSettings calendarSettings = new AWUserSettingsTypes.FilterSettings();

    public static AWUserSettingsTypes.FilterSettings getCalendarSettings() {
        return calendarSettings;
    }

    public static void setCalendarSettings(AWUserSettingsTypes.FilterSettings calendarSettings) {
        AWUserSettings.calendarSettings = calendarSettings;
        SettingsUploadHelper.sendCalendarFilterSettingsToServer(calendarSettings);
    }

    /**
     * Fahrenheit only until the server reply is parsed; WeatherUnit.fromString maps any mode other
     * than "F" to Celsius, so a parsed reply can replace this default.
     */
    private static AWUserSettingsTypes.WeatherUnit weatherUnitSetting = AWUserSettingsTypes.WeatherUnit.Fahrenheit;

    public static AWUserSettingsTypes.WeatherUnit getWeatherUnitSetting() {
        return weatherUnitSetting;
    }

    /**
     * The new unit is stored before the forecast service is asked to push its state, so any read
     * of getWeatherUnitSetting during that call sees the new value. The push is skipped when
     * either the service or its forecast service does not exist yet, but the upload still happens.
     */
    public static void setWeatherUnitSetting(AWUserSettingsTypes.WeatherUnit weatherUnitSetting) {
        AWUserSettings.weatherUnitSetting = weatherUnitSetting;
        CymenexService instance = CymenexService.getInstance();
        if (instance != null) {
            ForecastService forecastService = instance.getForecastService();
            if (forecastService != null)
                forecastService.pushState();
        }
        SettingsUploadHelper.sendWeatherSettingToServer(weatherUnitSetting);
    }

    /**
     * Built from null, so it keeps the GeneralSettings field defaults and reports nothing to
     * Analytics.
     */
    private static AWUserSettingsTypes.GeneralSettings generalSettings = new AWUserSettingsTypes.GeneralSettings(null);

    public static AWUserSettingsTypes.GeneralSettings getGeneralSettings() {
        return generalSettings;
    }

    public static void setGeneralSettings(AWUserSettingsTypes.GeneralSettings generalSettings) {
        AWUserSettings.generalSettings = generalSettings;
        SettingsUploadHelper.sendGeneralSettingToServer(generalSettings);
    }


    private static final String SETTINGS_PATH = "/user/settings";
    /**
     * Maps calendar id to calendar summary. It is empty until the first calendar reply, and
     * parseCalendars replaces the whole map rather than editing it.
     */
    public static HashMap<String, String> calendarFriendlyNames = new HashMap<String, String>();
    /**
     * Broadcast once the calendar list has been received from the server
     */
    public static final String SETTINGS_RECEIVED_BROADCAST = "AWBroadcastSettingsReceived";
    /**
     * This class only ever sets this to true, after the calendar list has been parsed; a settings
     * reply alone does not set it.
     */
    public static boolean settingsReceived = false;


    /**
     * Joins the calendar filter with the id-to-name map. For example, Whitelist mode with ids
     * ["a","b"] and a map holding only a→"Work" gives ["Work", null], because HashMap.get returns
     * null for an unknown id. AllowAll returns every known name in the map's unspecified order,
     * and AllowNone and Smart return an empty list.
     */
    public static ArrayList<String> getEnabledCalendarFriendlyNames() {
        ArrayList<String> names = new ArrayList<>();
        AWUserSettingsTypes.FilterSettings settings = getCalendarSettings();
        if (settings.mode == AWUserSettingsTypes.FilterMode.AllowAll) {
            names = new ArrayList<String>(calendarFriendlyNames.values());
        } else if (settings.mode == AWUserSettingsTypes.FilterMode.Whitelist) {
            ArrayList<String> selectedCalendarNames = new ArrayList<>();
            for (int x = 0; x < settings.whitelist.size(); x++) {
                String calID = settings.whitelist.get(x);
                String calName = calendarFriendlyNames.get(calID);
                selectedCalendarNames.add(calName);
            }
            names = selectedCalendarNames;
        }
        return names;
    }

    /**
     * Both requests start without waiting for each other, so their callbacks may arrive in either
     * order, and the broadcast depends only on the calendar reply. A failed request is only
     * logged, and the stored values stay as they were.
     */
    public static void fetchUserSettingsFromServer() {
        AWLog.v("Settings: Getting user settings");
        AWHTTPClient.getJSON(SETTINGS_PATH, null, new AWJSONObjectResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                AWLog.v("Settings: Got user settings successfully");
                parseSettingsJSON(response);
                // The taxonomy was built before these settings arrived: its user folders take the
                // replies they hold.
                if (CymenexService.getInstance() != null) {
                    Taxonomy.reloadUserDefinedMessages(CymenexService.getInstance());
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                AWLog.d("Settings: Failed to get user settings: " + errorResponse);
            }
        });

        // Called here rather than from the settings success callback, so the calendar list is
        // fetched even when the settings request fails.
        getCalendarInfo();
    }

    private static void getCalendarInfo() {
        AWLog.v("Settings: Getting calendars");
        AWHTTPClient.getJSON("/user/calendars", null, new AWJSONArrayResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                AWLog.v("Settings: got calendars");
                parseCalendars(response);
                notifySettingsReceived();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                AWLog.v("Settings: failed to get calendars");
            }
        });
    }

    /**
     * The flag is set even when no service instance exists and the broadcast is skipped, so code
     * that starts listening later can still read settingsReceived.
     */
    private static void notifySettingsReceived() {
        settingsReceived = true;
        if (CymenexService.getInstance() != null) {
            LocalBroadcastManager.getInstance(CymenexService.getInstance().getApplicationContext()).sendBroadcast(new Intent(SETTINGS_RECEIVED_BROADCAST));
        }
    }

    /**
     * Sections are replaced in order, and a missing required object makes getJSONObject throw,
     * which stops the rest. For example, a reply without "email" replaces general settings, both
     * reply sets and notifications, but keeps the old email filter, calendar filter and weather
     * unit. In that case none of the three storePersistentProperties calls below run, apart from
     * the call GeneralSettings makes in its own constructor.
     */
    private static void parseSettingsJSON(JSONObject settingsJSON) {
        try {
            // optJSONObject returns null for a missing "general" key, so a reply without it resets
            // general settings to the field defaults instead of throwing.
            generalSettings = new AWUserSettingsTypes.GeneralSettings(settingsJSON.optJSONObject("general"));

            // "cannedResponses" and both its "sms" and "calendar" children are required; a missing
            // one throws before the reply sets are assigned.
            JSONObject cannedResponses = settingsJSON.getJSONObject("cannedResponses");

            JSONObject sms_resp_json = cannedResponses.getJSONObject("sms");
            JSONObject cal_resp_json = cannedResponses.getJSONObject("calendar");

            responsesCalendar = parseCannedResponses(cal_resp_json);
            responsesSMS = parseCannedResponses(sms_resp_json);

            // A missing "notifications" key gives null and therefore all notification defaults. A
            // present but partial object is handled inside the NotificationSettings constructor.
            notificationSettings = new AWUserSettingsTypes.NotificationSettings(settingsJSON.optJSONObject("notifications"));

            JSONObject email = settingsJSON.getJSONObject("email");
            emailSettings = parseEmailSettings(email);

            JSONObject calendar = settingsJSON.getJSONObject("calendar");
            calendarSettings = parseCalendarSettings(calendar);

            // Both "temperature" and its "mode" string are required. Any mode other than "F",
            // ignoring case, becomes Celsius.
            JSONObject temp = settingsJSON.getJSONObject("temperature");
            String tempMode = temp.getString("mode");
            weatherUnitSetting = AWUserSettingsTypes.WeatherUnit.fromString(tempMode);

            // Reached only when every section above parsed without an exception.
            notificationSettings.storePersistentProperties();
            emailSettings.storePersistentProperties();
            generalSettings.storePersistentProperties();

            AWLog.v("Settings: Parsed user settings correctly");
        } catch (JSONException e) {
            AWException.log(e);
            AWLog.e("Settings: Error parsing user settings JSON: " + e);
        }
    }


    /**
     * Every key here is optional. A missing mode becomes "" and therefore AllowAll, a missing
     * whitelist becomes an empty list, and labelWhiteList keeps its empty default unless
     * labels.whitelist is present. optString returns "" for a missing quick action, so only
     * non-empty names override the Star/Archive/MarkRead defaults. For example,
     * {"up":"archive","select":"x"} gives up Archive, down Archive by default, and select Delete,
     * because unknown names map to Delete.
     */
    private static AWUserSettingsTypes.EmailSettings parseEmailSettings(JSONObject emailJSON) {
        AWUserSettingsTypes.EmailSettings settings = new AWUserSettingsTypes.EmailSettings();

        String mode = emailJSON.optString("mode", "");
        JSONArray whiteListArray = emailJSON.optJSONArray("whitelist");
        settings.mode = AWUserSettingsTypes.FilterMode.fromString(mode);
        settings.whitelist = getStringList(whiteListArray);

        JSONObject labelsObj = emailJSON.optJSONObject("labels");
        if (labelsObj != null) {
            JSONArray labelsWhiteListArray = labelsObj.optJSONArray("whitelist");
            if (labelsWhiteListArray != null) {
                settings.labelWhiteList = getStringList(labelsWhiteListArray);
            }
        }

        JSONObject quickActions = emailJSON.optJSONObject("quickActions");
        if (quickActions != null) {
            String upAction = quickActions.optString("up");
            String downAction = quickActions.optString("down");
            String selectAction = quickActions.optString("select");
            if (!upAction.isEmpty())
                settings.upButtonAction = AWUserSettingsTypes.EmailAction.fromString(upAction);
            if (!downAction.isEmpty())
                settings.downButtonAction = AWUserSettingsTypes.EmailAction.fromString(downAction);
            if (!selectAction.isEmpty())
                settings.selectButtonAction = AWUserSettingsTypes.EmailAction.fromString(selectAction);

        }

        return settings;
    }

    /**
     * Uses the same optional-key rules as the email filter: no mode means AllowAll, and no
     * whitelist means an empty list.
     */
    private static AWUserSettingsTypes.FilterSettings parseCalendarSettings(JSONObject calendarJSON) {
        AWUserSettingsTypes.FilterSettings settings = new AWUserSettingsTypes.FilterSettings();
        String mode = calendarJSON.optString("mode", "");
        JSONArray whiteListArray = calendarJSON.optJSONArray("whitelist");
        settings.mode = AWUserSettingsTypes.FilterMode.fromString(mode);
        settings.whitelist = getStringList(whiteListArray);
        return settings;
    }

    /**
     * A missing array becomes an empty list, and quickMessageContacts stays empty because the
     * reply never fills it.
     */
    private static AWUserSettingsTypes.CannedResponses parseCannedResponses(JSONObject responses) {
        JSONArray responses_general = responses.optJSONArray("general");
        JSONArray responses_meeting = responses.optJSONArray("meeting");
        JSONArray responses_driving = responses.optJSONArray("driving");
        JSONArray responses_outbound = responses.optJSONArray("outbound");

        AWUserSettingsTypes.CannedResponses cannedResponses = new AWUserSettingsTypes.CannedResponses();
        cannedResponses.generalResponses = getStringList(responses_general);
        cannedResponses.drivingResponses = getStringList(responses_driving);
        cannedResponses.meetingResponses = getStringList(responses_meeting);
        return cannedResponses;
    }

    /**
     * Never returns null. A null array gives an empty list, and an element that getString cannot
     * read is skipped, so the result can be shorter than the array.
     */
    private static ArrayList<String> getStringList(JSONArray array) {
        ArrayList<String> list = new ArrayList<>();

        if (array != null) {
            for (int x = 0; x < array.length(); x++) {
                try {
                    list.add(array.getString(x));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return list;
    }


    /**
     * Builds a fresh map and swaps it in at the end, so readers of calendarFriendlyNames never see
     * a half-filled map. A duplicate id keeps the last summary. An entry missing "summary" or "id"
     * is logged and left out.
     */
    private static void parseCalendars(JSONArray calendars) {
        HashMap<String, String> friendlyNames = new HashMap<>();


        for (int x = 0; x < calendars.length(); x++) {
            try {
                JSONObject calendar = calendars.getJSONObject(x);
                String summary = calendar.getString("summary");
                String calendarID = calendar.getString("id");
                friendlyNames.put(calendarID, summary);

            } catch (JSONException e) {
                AWLog.e("Settings: failed to parse calendar");
                AWException.log(e);
            }
        }
        calendarFriendlyNames = friendlyNames;
    }
}
