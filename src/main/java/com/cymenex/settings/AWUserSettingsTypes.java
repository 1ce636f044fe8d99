/*
 * Defines the value types behind the user settings: per-channel notification options with a
 * do-not-disturb window, canned reply lists, calendar and email filters, and general display
 * flags. Enums translate filter modes, temperature units and email button actions to and from
 * strings or ints. Most types build themselves from a JSONObject and fall back to field defaults
 * when the object or a key is missing or unreadable, logging failures through AWException.
 * NotificationSettings, EmailSettings and GeneralSettings can also report a summary of their
 * values to Analytics, as both super and persistent properties.
 */
package com.cymenex.settings;

import com.cymenex.pebble.Vibration;
import com.cymenex.util.AWException;
import com.cymenex.util.Analytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AWUserSettingsTypes {

    public static class NotificationSettings {

        /**
         * Without input, the window defaults to 22:00 through 08:00 and is disabled.
         */
        public static class DoNotDisturb {

            public int startHour = 22;
            public int startMinute = 0;

            public int endHour = 8;
            public int endMinute = 0;

            public boolean enabled = false;

            /**
             * The keys are read in order and any failure is caught, so fields read before a bad
             * key keep their parsed values and the rest keep their defaults. For example, a
             * missing "endHour" keeps the parsed start time, end hour 8, end minute 0 and enabled
             * false.
             */
            public DoNotDisturb(JSONObject json) {
                if (json != null) {
                    try {
                        this.startHour = json.getInt("startHour");
                        this.startMinute = json.getInt("startMinute");
                        this.endHour = json.getInt("endHour");
                        this.endMinute = json.getInt("endMinute");
                        this.enabled = json.getBoolean("enabled");
                    } catch (Exception e) {
                        AWException.log(e);
                    }
                }
            }

            /**
             * Writes the same five keys the constructor reads, so new DoNotDisturb(x.toJson())
             * reproduces x. On a JSONException it returns an empty object rather than a partial
             * one.
             */
            public JSONObject toJson() {
                JSONObject json = new JSONObject();
                try {
                    json.put("enabled", enabled);
                    json.put("startHour", startHour);
                    json.put("startMinute", startMinute);
                    json.put("endHour", endHour);
                    json.put("endMinute", endMinute);
                } catch (JSONException e) {
                    AWException.log(e);
                    json = new JSONObject();
                }
                return json;
            }

            /**
             * Compares minutes since midnight on the device clock. With the default 22:00–08:00,
             * start is 1320 and end is 480, so the window wraps: 23:30 (1410) and 07:59 (479) are
             * inside, while 08:00 (480) and 12:00 (720) are not. The start minute is inclusive and
             * the end minute is exclusive.
             */
            public boolean isInDoNotDisturbMode() {
                if (!enabled) {
                    return false;
                }

                final Calendar c = Calendar.getInstance();
                final int curTotalMinutes = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);

                final int startTotalMinutes = startHour * 60 + startMinute;
                final int endTotalMinutes = endHour * 60 + endMinute;

                // When start equals end, the else branch needs cur >= start and cur < start at
                // once, so an equal window is never active.
                if (startTotalMinutes > endTotalMinutes) {
                    // if the start is greater than the end, it means the do not disturb is over 2 days.
                    // just check if the current time is after the start time or before the end time.

                    return curTotalMinutes >= startTotalMinutes || curTotalMinutes < endTotalMinutes;
                } else {
                    // start is earlier than the end. just check normally
                    return curTotalMinutes >= startTotalMinutes && curTotalMinutes < endTotalMinutes;
                }


            }


        }

        /**
         * These are the shared Vibration arrays themselves. Settings that fall back to a default
         * hold the same array instance, not a copy.
         */
        private static final Integer[] defaultSMSVibration = Vibration.heavyVibrationDurations;
        private static final Integer[] defaultHangoutsVibration = Vibration.mediumVibrationDurations;
        private static final Integer[] defaultEmailVibration = Vibration.lightVibrationDurations;
        private static final Integer[] defaultCalendarVibration = Vibration.mediumVibrationDurations;


        public static class NotificationSetting {
            public boolean enabled = true;
            public Integer[] vibrationPattern;

            /**
             * A null json makes optBoolean throw; the catch leaves enabled true and uses the
             * default pattern. If any vibration element cannot be read as an int, the partly
             * filled array is dropped and the default is used instead.
             */
            public NotificationSetting(JSONObject json, Integer[] defaultVibration) {
                try {
                    this.enabled = json.optBoolean("enabled", true);

                    JSONArray vibrationPatternJSON = json.optJSONArray("vibration");
                    if (vibrationPatternJSON != null) {
                        vibrationPattern = new Integer[vibrationPatternJSON.length()];
                        for (int i = 0; i < vibrationPatternJSON.length(); i++) {
                            vibrationPattern[i] = vibrationPatternJSON.getInt(i);
                        }
                    } else {
                        vibrationPattern = defaultVibration;
                    }
                } catch (Exception e) {
                    AWException.log(e);
                    vibrationPattern = defaultVibration;
                }
            }

            /**
             * Stores the given array reference directly; the field initialisers below pass the
             * shared default arrays this way.
             */
            public NotificationSetting(boolean enabled, Integer[] vibrationPattern) {
                this.enabled = enabled;
                this.vibrationPattern = vibrationPattern;
            }

            /**
             * Writes "enabled" and "vibration" in the form the JSON constructor reads back.
             */
            public JSONObject toJson() {
                JSONObject json = new JSONObject();
                try {
                    json.put("enabled", enabled);
                    JSONArray vibrationJSON = new JSONArray();
                    for (Integer vibrationVal : vibrationPattern) {
                        vibrationJSON.put(vibrationVal);
                    }
                    json.put("vibration", vibrationJSON);
                } catch (JSONException e) {
                    AWException.log(e);
                    json = new JSONObject();
                }
                return json;
            }
        }

        /**
         * Defaults apply when the object is built from null or when parsing stops before a channel
         * is reached.
         */
        public NotificationSetting smsSettings = new NotificationSetting(true, defaultSMSVibration);
        public NotificationSetting hangoutsSettings = new NotificationSetting(true, defaultHangoutsVibration);
        public NotificationSetting emailSettings = new NotificationSetting(true, defaultEmailVibration);
        public NotificationSetting calendarSettings = new NotificationSetting(true, defaultCalendarVibration);
        public DoNotDisturb doNotDisturb = new DoNotDisturb(null);

        /**
         * All five child objects are required, and they are read in order: SMS, email, Hangouts,
         * calendar, do-not-disturb. A missing one stops parsing, so for example a missing
         * "hangoutsNotification" keeps the parsed SMS and email settings while Hangouts, calendar
         * and do-not-disturb stay at their defaults.
         */
        public NotificationSettings(JSONObject json) {
            if (json != null) {
                try {
                    smsSettings = new NotificationSetting(json.getJSONObject("smsNotification"), defaultSMSVibration);
                    emailSettings = new NotificationSetting(json.getJSONObject("emailNotification"), defaultEmailVibration);
                    hangoutsSettings = new NotificationSetting(json.getJSONObject("hangoutsNotification"), defaultHangoutsVibration);
                    calendarSettings = new NotificationSetting(json.getJSONObject("calendarNotification"), defaultCalendarVibration);
                    doNotDisturb = new DoNotDisturb(json.getJSONObject("doNotDisturb"));
                } catch (Exception e) {
                    AWException.log(e);
                }
            }
        }

        /**
         * A channel counts as having a custom vibration when its pattern differs in content from
         * the default, as judged by Arrays.equals. A server pattern with exactly the default
         * durations therefore reports false.
         */
        public void storePersistentProperties() {
            try {
                JSONObject persistentParams = new JSONObject();
                persistentParams.put("Setting: SMS Notification Enabled", this.smsSettings.enabled);
                persistentParams.put("Setting: Email Notification Enabled", this.emailSettings.enabled);
                persistentParams.put("Setting: Hangouts Notification Enabled", this.hangoutsSettings.enabled);
                persistentParams.put("Setting: Calendar Notification Enabled", this.calendarSettings.enabled);
                persistentParams.put("Setting: SMS Custom Vibration", !Arrays.equals(this.smsSettings.vibrationPattern, defaultSMSVibration));
                persistentParams.put("Setting: Email Custom Vibration", !Arrays.equals(this.emailSettings.vibrationPattern, defaultEmailVibration));
                persistentParams.put("Setting: Hangouts Custom Vibration", !Arrays.equals(this.hangoutsSettings.vibrationPattern, defaultHangoutsVibration));
                persistentParams.put("Setting: Calendar Custom Vibration", !Arrays.equals(this.calendarSettings.vibrationPattern, defaultCalendarVibration));
                persistentParams.put("Setting: Do Not Disturb Enabled", this.doNotDisturb.enabled);
                Analytics.setSuperProperties(persistentParams);
                Analytics.setPersistentProperties(persistentParams);
            } catch (Exception e) {
                AWException.log(e);
            }
        }
    }

    public static class CannedResponses {

        public static class QuickMessageContact {

            public String phoneNumber;
            public String name;

            public QuickMessageContact(String phoneNumber, String name) {
                this.phoneNumber = phoneNumber;
                this.name = name;
            }
        }

        /**
         * The lists start empty, so a fresh instance never holds null lists; the server parser
         * fills the first three.
         */
        public ArrayList<String> generalResponses = new ArrayList<>();
        public ArrayList<String> meetingResponses = new ArrayList<>();
        public ArrayList<String> drivingResponses = new ArrayList<>();
        public ArrayList<QuickMessageContact> quickMessageContacts = new ArrayList<>();
    }

    public enum FilterMode {
        AllowAll,
        AllowNone,
        Whitelist,
        Smart;

        /**
         * Matching ignores case, and any unrecognised text, including "" and "all", gives
         * AllowAll. The argument must be non-null, because equalsIgnoreCase is called on it.
         */
        public static FilterMode fromString(String s) {
            FilterMode mode = AllowAll;
            if (s.equalsIgnoreCase("none"))
                mode = AllowNone;
            else if (s.equalsIgnoreCase("whitelist"))
                mode = Whitelist;
            else if (s.equalsIgnoreCase("smart"))
                mode = Smart;
            return mode;
        }

        /**
         * Produces the strings fromString accepts, so fromString(toString(m)) returns m for each
         * of the four modes.
         */
        public static String toString(FilterMode mode) {
            String modeString = "all";
            switch (mode) {
                case AllowAll:
                    modeString = "all";
                    break;
                case AllowNone:
                    modeString = "none";
                    break;
                case Whitelist:
                    modeString = "whitelist";
                    break;
                case Smart:
                    modeString = "smart";
                    break;
            }
            return modeString;
        }
    }

    public static enum WeatherUnit {
        Celsius,
        Fahrenheit;

        /**
         * Only "F" or "f" gives Fahrenheit, and any other text gives Celsius. fromInt defaults the
         * other way: only 0 gives Celsius, so fromInt(2) is Fahrenheit.
         */
        public static WeatherUnit fromString(String s) {
            WeatherUnit unit = Celsius;
            if (s.equalsIgnoreCase("F"))
                unit = Fahrenheit;
            return unit;
        }

        public static String toString(WeatherUnit u) {
            String s;
            if (u == Celsius)
                s = "C";
            else
                s = "F";
            return s;
        }

        public static WeatherUnit fromInt(int i) {
            WeatherUnit unit = Fahrenheit;
            if (i == 0)
                unit = Celsius;
            return unit;
        }

        /**
         * Celsius maps to 0 and Fahrenheit to 1, the inverse of fromInt for those two values.
         */
        public static int toInt(WeatherUnit unit) {
            int val = 1;
            if (unit == Celsius)
                val = 0;
            return val;
        }
    }

    /**
     * Filter mode with an optional whitelist
     */
    public static class FilterSettings {
        /**
         * In the server parser, whitelist is always assigned from getStringList, so it holds ids
         * and is never null after parsing.
         */
        public FilterMode mode = FilterMode.AllowAll;
        public ArrayList<String> whitelist = new ArrayList<>();
    }

    public static enum EmailAction {
        Star,
        Archive,
        MarkRead,
        Delete;

        /**
         * The display title differs from the enum name only for Star, which is shown as
         * "Favorite".
         */
        public String getTitle() {
            String title;
            switch (this) {
                case Star:
                    title = "Favorite";
                    break;
                case Archive:
                    title = "Archive";
                    break;
                case MarkRead:
                    title = "Mark as Read";
                    break;
                case Delete:
                    title = "Delete";
                    break;
                default:
                    title = "Delete";
                    break;
            }
            return title;
        }

        /**
         * Ignores case, so the "markRead" produced by toString matches "markread" here. Any
         * unknown or empty name gives Delete, and the argument must be non-null.
         */
        public static EmailAction fromString(String s) {
            EmailAction action;
            if (s.equalsIgnoreCase("star"))
                action = Star;
            else if (s.equalsIgnoreCase("archive"))
                action = Archive;
            else if (s.equalsIgnoreCase("markread"))
                action = MarkRead;
            else
                action = Delete;
            return action;
        }

        public static String toString(EmailAction action) {
            String s;
            switch (action) {
                case Star:
                    s = "star";
                    break;
                case Archive:
                    s = "archive";
                    break;
                case MarkRead:
                    s = "markRead";
                    break;
                case Delete:
                    s = "delete";
                    break;
                default:
                    s = "delete";
                    break;
            }
            return s;
        }
    }

    public static class EmailSettings extends FilterSettings {
        /**
         * These three actions are the defaults when the server reply has no quickActions object or
         * leaves a key empty.
         */
        public EmailAction upButtonAction = EmailAction.Star;
        public EmailAction downButtonAction = EmailAction.Archive;
        public EmailAction selectButtonAction = EmailAction.MarkRead;
        public ArrayList<String> labelWhiteList = new ArrayList<>();
        

        /**
         * Reports the label whitelist size, counting a null list as 0, and the filter mode as its
         * server string.
         */
        public void storePersistentProperties() {
            try {
                JSONObject persistentProperties = new JSONObject();
                persistentProperties.put("Setting: Num Whitelist Email Labels", labelWhiteList == null ? 0 : labelWhiteList.size());
                persistentProperties.put("Settings: Email Mode", FilterMode.toString(mode));
                Analytics.setSuperProperties(persistentProperties);
                Analytics.setPersistentProperties(persistentProperties);
            } catch (Exception e) {
                AWException.log(e);
            }
        }

    }

    /**
     * Has two sets of defaults. The field initialisers apply when json is null, and the optBoolean
     * fallbacks in the constructor apply to keys missing from a present object. These differ for
     * usePersistentNotification (false versus true) and showDate (false versus true).
     */
    public static class GeneralSettings {

        public boolean useWatchFace = true;
        public boolean usePersistentNotification = false;
        public boolean showDate;
        public boolean showBattery = true;
        public boolean showWeekday = false;
        public boolean showPhoneBattery;
        public boolean enableHangouts = false;

        /**
         * For example, a present but empty object yields usePersistentNotification true and
         * showDate true. The null argument used for the initial field in AWUserSettings leaves
         * both false.
         */
        public GeneralSettings(JSONObject json) {
            if (json != null) {
                this.useWatchFace = json.optBoolean("enableWatchFace", true);
                this.usePersistentNotification = json.optBoolean("enablePersistentNotification", true);
                this.showDate = json.optBoolean("showDate", true);
                this.showBattery = json.optBoolean("showBattery", true);
                this.showWeekday = json.optBoolean("showWeekday", false);
                this.showPhoneBattery = json.optBoolean("showPhoneBattery", false);
                this.enableHangouts = json.optBoolean("enableHangouts", false);
                // Reports to Analytics only when built from server JSON, not for the null-built
                // default.
                storePersistentProperties();
            }
        }

        public void storePersistentProperties() {
            try {
                JSONObject properties = new JSONObject();
                properties.put("Setting: Use Watch Face", this.useWatchFace);
                properties.put("Setting: Use Persistent Notification", this.usePersistentNotification);
                properties.put("Setting: Show Battery", this.showBattery);
                properties.put("Setting: Show Weekday", this.showWeekday);
                properties.put("Setting: Show Date", this.showDate);
                properties.put("Setting: Show Phone Battery", this.showPhoneBattery);
                properties.put("Setting: Enable Hangouts", this.enableHangouts);
                Analytics.setPersistentProperties(properties);
                Analytics.setSuperProperties(properties);
            } catch (Exception e) {
                AWException.log(e);
            }
        }
    }

   
}
