/*
 * Turns a notification type into a list of vibration segment durations and queues a vibration
 * message to the watch. Email, calendar, hangouts and SMS read their pattern from the user's
 * notification settings, while urgent uses a fixed pattern.
 */
package com.cymenex.pebble;

import android.content.Context;

import com.cymenex.settings.AWUserSettings;
import com.cymenex.settings.AWUserSettingsTypes;

public class Vibration {
    public static enum VibrationType { NONE(0), EMAIL(1), CALENDAR(2), HANGOUTS(3), SMS(4), URGENT(5);

        int value;

        private VibrationType(int val) {
            // Each value passes through a byte cast before being stored as an int; 0 to 5 are
            // unchanged.
            value = (byte)val;
        }
        public int value() {
            return value;
        }
    }

    /**
     * Public static arrays, so callers share them and can change their elements.
     */
    public static final Integer[] lightVibrationDurations = new Integer[]{75, 250, 75, 250, 75};
    public static final Integer[] mediumVibrationDurations = new Integer[]{400, 200, 400};
    public static final Integer[] heavyVibrationDurations = new Integer[]{800};
    public static final Integer[] urgentVibrationDurations = new Integer[]{2000};

    /**
     * Returns an empty array for NONE and for the default branch, so doVibration then sends
     * nothing. URGENT ignores the settings and returns {2000}.
     */
    public static Integer[] getVibrationDurations(Vibration.VibrationType vibrationType) {
        // The settings are read on every call, including NONE and URGENT, which do not use them.
        AWUserSettingsTypes.NotificationSettings notificationSettings = AWUserSettings.getNotificationSettings();

        Integer[] vibrationPattern = new Integer[] {};

        switch (vibrationType) {

            case NONE:
                break;
            case EMAIL:
                vibrationPattern = notificationSettings.emailSettings.vibrationPattern;
                break;
            case CALENDAR:
                vibrationPattern = notificationSettings.calendarSettings.vibrationPattern;
                break;
            case HANGOUTS:
                vibrationPattern = notificationSettings.hangoutsSettings.vibrationPattern;
                break;
            case SMS:
                vibrationPattern = notificationSettings.smsSettings.vibrationPattern;
                break;
            case URGENT:
                vibrationPattern = urgentVibrationDurations;
                break;
            default:
                break;
        }
        return vibrationPattern;
    }

    public static void doVibration(Context c, Integer[] durations) {
        // A null or empty pattern skips queueing, so a settings pattern of null produces no
        // message.
        if (durations != null && durations.length != 0) {
            // Backlight on, no looping, and no listener. Each duration becomes a 2-byte short, so
            // values above 32767 do not survive the cast.
            VibrationOutMessage vibeMessage = new VibrationOutMessage(true, false, durations);
            PebbleIO.queueMessage(c, vibeMessage);
        }


    }
    public static void doVibration(Context c, Vibration.VibrationType vibrationType) {
        // Resolves the pattern from the type, then goes through the null and empty check above.
        doVibration( c, getVibrationDurations(vibrationType) );
    }
}
