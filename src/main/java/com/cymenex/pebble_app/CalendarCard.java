/*
 * Builds a watchface card for one calendar event, with a small time-range line above a large bold
 * title, both styled by the color scheme. The constructor also arms the card's expiry timer from
 * the event's expiration timestamp, so the watchface is told when it passes. Selecting the card
 * opens the shared quick-reply flow, tagged as "user_selected_card" for analytics.
 */
package com.cymenex.pebble_app;

import android.content.Context;

import com.cymenex.UIStructs.Rect;
import com.cymenex.UIStructs.TextLayer;
import com.cymenex.models.CalendarEvent;
import com.cymenex.models.CalendarUseCase;
import com.cymenex.pebble.ColorScheme;

public class CalendarCard extends Card {

    /**
     * Kept so onSelected and isSelectable read the event at the moment they run, not at
     * construction.
     */
    CalendarUseCase calendarUseCase;

    public CalendarCard(Context ctx, ColorScheme colorScheme, CalendarUseCase useCase, Watchface watchface) {
        super(colorScheme, watchface);
        this.calendarUseCase = useCase;

        CalendarEvent event = useCase.getEvent();

        String timeString = CalendarUtils.getTimePeriodString(event);

        TextLayer timeLayer = new TextLayer(new Rect(5, 0, 134, 20), TextLayer.Font.GOTHIC_14, timeString);
        colorScheme.apply(timeLayer);
        addChild(timeLayer);

        TextLayer meetingTitle = new TextLayer(new Rect(5, 15, 134, 64), TextLayer.Font.GOTHIC_24_BOLD, event.getTitle());

        colorScheme.apply(meetingTitle);
        addChild(meetingTitle);

        // The timestamp is in seconds; Card.setExpirationTime scales it to milliseconds and
        // schedules relative to now.
        setExpirationTime(ctx, useCase.getEvent().getExpirationTimestamp());
    }


    @Override
    public String getIconUri() {
        return "home-calendar.png";
    }

    @Override
    public String getWatchfaceIconText() {
        return "1";
    }

    @Override
    public void onSelected(Context c) {
        CalendarUtils.showQuickReplyControllerForEvent(c, calendarUseCase.getEvent(), "user_selected_card");
    }

    @Override
    public boolean isSelectable() {
        // Requires at least one attendee because the quick-reply flow addresses the first attendee
        // and, with none, only tracks a no-op event.
        return calendarUseCase.getEvent() != null && calendarUseCase.getEvent().getAttendees() != null && calendarUseCase.getEvent().getAttendees().size() > 0;
    }
}
