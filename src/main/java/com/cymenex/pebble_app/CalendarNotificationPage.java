/*
 * Displays a calendar notification by passing its event to CalendarPage, which supplies all layout
 * and input.
 */
package com.cymenex.pebble_app;

import android.content.Context;

import com.cymenex.models.CalendarNotification;

public class CalendarNotificationPage extends CalendarPage {


    public CalendarNotificationPage(Context c, CalendarNotification calendarNotification) {
        super(c, calendarNotification.getEvent());
    }
}
