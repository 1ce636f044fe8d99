package com.cymenex.models;

import android.content.Context;

import com.cymenex.pebble.ColorScheme;
import com.cymenex.pebble_app.CalendarCard;
import com.cymenex.pebble_app.Card;
import com.cymenex.pebble_app.Watchface;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Calendar card built by ServerSyncData from a /sync use case; the metadata is the event.
 */
public class CalendarUseCase extends UseCase {

    CalendarEvent event;

    public CalendarUseCase(Context ctx, JSONObject metadata) throws JSONException {
        this.metadataJson = metadata;
        this.event = new CalendarEvent(metadata);
    }

    public CalendarEvent getEvent() {
        return event;
    }

    /**
     * Turns true at the very second the card's expiry timer fires (CalendarCard schedules it on
     * the same timestamp), so the watchface then drops the card.
     */
    @Override
    public boolean isExpired() {
        return System.currentTimeMillis() >= event.getExpirationTimestamp() * 1000;
    }

    @Override
    protected boolean cacheCard() {
        return false;
    }

    @Override
    protected Card createCard(Context ctx, ColorScheme colorScheme, Watchface watchface) {
        return new CalendarCard(ctx, colorScheme, this, watchface);
    }
}
