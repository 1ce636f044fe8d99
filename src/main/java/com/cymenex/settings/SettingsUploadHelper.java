/*
 * Each public send method builds one settings section as JSON, wraps it under its top-level key
 * and passes it to sendSettings, which PUTs it to the settings path. The email and calendar
 * sections share filterJson, and SMS and calendar quick replies share sendCannedResponses, which
 * differ only in the key under cannedResponses. A JSONException while building is caught and
 * logged through AWException, so nothing is sent for that section and the caller never sees the
 * exception.
 */
package com.cymenex.settings;

import com.cymenex.AWHTTPClient;
import com.cymenex.server.AWJSONObjectResponseHandler;
import com.cymenex.util.AWException;
import com.cymenex.util.AWLog;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads one part of the user's settings at a time, in the shape the settings request returns
 * it (see AWUserSettings.parseSettingsJSON). The server merges the part into the rest.
 */
public class SettingsUploadHelper {

    /**
     * Every section goes to this one path; the top-level key of the body tells the server which
     * section it is.
     */
    private static final String SETTINGS_PATH = "/user/settings";

    public static void sendSMSQuickRepliesToServer(AWUserSettingsTypes.CannedResponses responses) {
        // The type string becomes the key under cannedResponses, so the body is
        // {"cannedResponses":{"sms":{"general":[...],"meeting":[...],"driving":[...]}}}.
        sendCannedResponses("sms", responses);
    }

    public static void sendCalendarQuickRepliesToServer(AWUserSettingsTypes.CannedResponses responses) {
        sendCannedResponses("calendar", responses);
    }

    public static void sendNotificationSettingsToServer(AWUserSettingsTypes.NotificationSettings settings) {
        try {
            // Each of the five sub-objects comes from its own settings type's toJson, so their
            // field names are decided there.
            JSONObject notifications = new JSONObject();
            notifications.put("smsNotification", settings.smsSettings.toJson());
            notifications.put("emailNotification", settings.emailSettings.toJson());
            notifications.put("hangoutsNotification", settings.hangoutsSettings.toJson());
            notifications.put("calendarNotification", settings.calendarSettings.toJson());
            notifications.put("doNotDisturb", settings.doNotDisturb.toJson());
            // JSONObject.put returns the same object, which lets the wrapper be built inline as
            // {"notifications":{...}}.
            sendSettings(new JSONObject().put("notifications", notifications));
        } catch (JSONException e) {
            AWException.log(e);
        }
    }

    public static void sendEmailSettingsToServer(AWUserSettingsTypes.EmailSettings settings) {
        try {
            // EmailSettings is passed where FilterSettings is expected, so the email object starts
            // with mode and whitelist and then gains labels and quickActions, e.g.
            // {"mode":...,"whitelist":[...],"labels":{"whitelist":[...]},"quickActions":{"up":...,"down":...,"select":...}}.
            JSONObject email = filterJson(settings);
            email.put("labels", new JSONObject().put("whitelist", new JSONArray(settings.labelWhiteList)));
            JSONObject quickActions = new JSONObject();
            // Each watch button is sent as the string form of its EmailAction, keyed by the button
            // name.
            quickActions.put("up", AWUserSettingsTypes.EmailAction.toString(settings.upButtonAction));
            quickActions.put("down", AWUserSettingsTypes.EmailAction.toString(settings.downButtonAction));
            quickActions.put("select", AWUserSettingsTypes.EmailAction.toString(settings.selectButtonAction));
            email.put("quickActions", quickActions);
            sendSettings(new JSONObject().put("email", email));
        } catch (JSONException e) {
            AWException.log(e);
        }
    }

    public static void sendCalendarFilterSettingsToServer(AWUserSettingsTypes.FilterSettings settings) {
        try {
            sendSettings(new JSONObject().put("calendar", filterJson(settings)));
        } catch (JSONException e) {
            AWException.log(e);
        }
    }

    public static void sendWeatherSettingToServer(AWUserSettingsTypes.WeatherUnit unit) {
        try {
            // Only the unit is sent, as {"temperature":{"mode":...}}, with the string form of
            // WeatherUnit.
            JSONObject temperature = new JSONObject().put("mode", AWUserSettingsTypes.WeatherUnit.toString(unit));
            sendSettings(new JSONObject().put("temperature", temperature));
        } catch (JSONException e) {
            AWException.log(e);
        }
    }

    public static void sendGeneralSettingToServer(AWUserSettingsTypes.GeneralSettings settings) {
        try {
            JSONObject general = new JSONObject();
            // The server's keys differ from the phone's field names here, e.g. useWatchFace is
            // sent as enableWatchFace.
            general.put("enableWatchFace", settings.useWatchFace);
            general.put("enablePersistentNotification", settings.usePersistentNotification);
            general.put("showDate", settings.showDate);
            general.put("showBattery", settings.showBattery);
            general.put("showWeekday", settings.showWeekday);
            general.put("showPhoneBattery", settings.showPhoneBattery);
            general.put("enableHangouts", settings.enableHangouts);
            sendSettings(new JSONObject().put("general", general));
        } catch (JSONException e) {
            AWException.log(e);
        }
    }

    /**
     * Sent under cannedResponses.sms or cannedResponses.calendar. Favourite contacts are kept on
     * the phone (AWSettings) and are not sent.
     */
    private static void sendCannedResponses(String type, AWUserSettingsTypes.CannedResponses responses) {
        try {
            JSONObject json = new JSONObject();
            // Each list becomes a JSON array in the list's own order.
            json.put("general", new JSONArray(responses.generalResponses));
            json.put("meeting", new JSONArray(responses.meetingResponses));
            json.put("driving", new JSONArray(responses.drivingResponses));
            sendSettings(new JSONObject().put("cannedResponses", new JSONObject().put(type, json)));
        } catch (JSONException e) {
            AWException.log(e);
        }
    }

    private static JSONObject filterJson(AWUserSettingsTypes.FilterSettings settings) throws JSONException {
        JSONObject json = new JSONObject();
        // Mode is sent as its FilterMode string form, the whitelist as an array in list order.
        json.put("mode", AWUserSettingsTypes.FilterMode.toString(settings.mode));
        json.put("whitelist", new JSONArray(settings.whitelist));
        return json;
    }

    /**
     * Fire-and-forget: the outcome is only logged, and the setting stays changed on the phone.
     */
    private static void sendSettings(JSONObject settingsPart) {
        AWLog.v("Settings: Uploading user settings: " + settingsPart);
        // The handler only logs the outcome; there is no retry, and the phone's copy of the
        // setting is not rolled back on failure.
        AWHTTPClient.putJSON(SETTINGS_PATH, settingsPart, new AWJSONObjectResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                AWLog.v("Settings: Uploaded user settings");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                AWLog.d("Settings: Failed to upload user settings: " + errorResponse);
            }
        });
    }
}
