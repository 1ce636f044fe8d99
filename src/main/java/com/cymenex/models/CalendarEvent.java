package com.cymenex.models;

import com.cymenex.settings.AWUserSettings;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One calendar event as the server describes it in a use case's or notification's metadata.
 * Times are in seconds since the epoch. A missing title or time throws, so ServerSyncData skips
 * the entry.
 */
public class CalendarEvent {
    public String title;
    long startTime;
    long endTime;
    long expirationTimestamp;
    ArrayList<String> attendees;
    ArrayList<String> cannedResponses;

    /**
     * Without "expirationTimestamp" the event expires when it ends. Without "cannedResponses" the
     * user's calendar quick replies from the settings are offered.
     */
    public CalendarEvent(JSONObject json) throws JSONException {
        title = json.getString("title");
        startTime = json.getLong("startTime");
        endTime = json.getLong("endTime");
        expirationTimestamp = json.optLong("expirationTimestamp", endTime);
        attendees = toStringList(json.optJSONArray("attendees"));
        JSONArray responses = json.optJSONArray("cannedResponses");
        if (responses != null) {
            cannedResponses = toStringList(responses);
        }
        else {
            cannedResponses = new ArrayList<String>(AWUserSettings.getResponsesCalendar().generalResponses);
        }
    }

    private static ArrayList<String> toStringList(JSONArray array) throws JSONException {
        ArrayList<String> list = new ArrayList<String>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                list.add(array.getString(i));
            }
        }
        return list;
    }

    public String getTitle() {
        return title;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public long getExpirationTimestamp() {
        return expirationTimestamp;
    }

    /**
     * Attendee e-mail addresses; the first one is the person a quick reply goes to.
     */
    public ArrayList<String> getAttendees() {
        return attendees;
    }

    public ArrayList<String> getCannedResponses() {
        return cannedResponses;
    }

    /**
     * The same event arriving in a later sync, or as both use case and notification, is equal:
     * title and times decide, attendees and replies are left out.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CalendarEvent that = (CalendarEvent) o;

        if (startTime != that.startTime) return false;
        if (endTime != that.endTime) return false;
        return !(title != null ? !title.equals(that.title) : that.title != null);
    }

    @Override
    public int hashCode() {
        int result = title != null ? title.hashCode() : 0;
        result = 31 * result + (int) (startTime ^ (startTime >>> 32));
        result = 31 * result + (int) (endTime ^ (endTime >>> 32));
        return result;
    }
}
