package com.cymenex.models;

import android.content.Context;

import com.cymenex.pebble.Vibration;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Calendar notification built by ServerSyncData from a /sync notification; the metadata is the
 * event. Shown through CalendarNotificationPage.
 */
public class CalendarNotification extends Notification {
    CalendarEvent event;

    public CalendarNotification(Context ctx, JSONObject metadata) throws JSONException {
        this.event = new CalendarEvent(metadata);
    }

    public CalendarEvent getEvent() {
        return event;
    }

    @Override
    protected Vibration.VibrationType getNormalVibrationType() {
        return Vibration.VibrationType.CALENDAR;
    }
}
