/*
 * Date helpers for the current moment or a given Date, all computed in the device's default time
 * zone.
 */
package com.cymenex.pebble_app;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtils {
    public static String getWeekDayAbbreviated() {
        TimeZone timeZone = TimeZone.getDefault();
        Calendar calendar = Calendar.getInstance(timeZone);

        // The weekday name is always US English, while getMonthAbbreviated follows the device
        // locale.
        return calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.US);
    }

    public static String getMonthAbbreviated() {
        TimeZone timeZone = TimeZone.getDefault();
        Calendar calendar = Calendar.getInstance(timeZone);

        return calendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault());
    }

    public static int getDayOfMonth() {
        TimeZone timeZone = TimeZone.getDefault();
        Calendar calendar = Calendar.getInstance(timeZone);

        return calendar.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Converts 24-hour time to 12-hour with an am/pm suffix and no space, hour 0 becoming 12; e.g.
     * 00:05 gives "12:05am", 12:30 gives "12:30pm", 13:07 gives "1:07pm".
     */
    public static String formatAMPM(Date date) {
        GregorianCalendar cal = new GregorianCalendar();
        cal.setTimeInMillis(date.getTime());

        Integer hour = cal.get(Calendar.HOUR_OF_DAY);
        Integer min = cal.get(Calendar.MINUTE);
        String timeSet = "";

        if (hour >= 12) {
            timeSet = "pm";
        } else {
            timeSet = "am";
        }

        hour = hour % 12;
        String hourString = hour == 0 ? "12" : hour.toString();
        // Minutes are padded to two digits; hours are not.
        String minString = min < 10 ? "0" + min : min.toString();
        return hourString + ":" + minString + timeSet;
    }
}
