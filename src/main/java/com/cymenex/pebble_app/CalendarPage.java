/*
 * Renders one calendar event as a watch page: a header with the time range and an inverted
 * calendar icon, a preview row for lists, and a content view that adds the title in large bold
 * type. While the page's window is shown, a single Select click opens the quick-reply flow for the
 * event, tagged as coming through a notification. Equality and hashing depend only on the wrapped
 * event, so pages for equal events count as the same page.
 */
package com.cymenex.pebble_app;

import android.content.Context;

import com.cymenex.UIStructs.Color;
import com.cymenex.UIStructs.Event;
import com.cymenex.UIStructs.ImageLayer;
import com.cymenex.UIStructs.InputEvent;
import com.cymenex.UIStructs.Layer;
import com.cymenex.UIStructs.Rect;
import com.cymenex.UIStructs.RemoteEventListener;
import com.cymenex.UIStructs.SetVisibleAction;
import com.cymenex.UIStructs.TextLayer;
import com.cymenex.UIStructs.Window;
import com.cymenex.models.CalendarEvent;
import com.cymenex.pebble.ColorScheme;
import com.cymenex.pebble.Page;

public class CalendarPage extends Page {

    CalendarEvent calendarEvent;

    public CalendarPage(Context c, CalendarEvent calendarEvent) {
        this.calendarEvent = calendarEvent;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CalendarPage that = (CalendarPage) o;

        // Null-aware comparison: two pages with null events are equal, while a null and a non-null
        // event are not.
        if (calendarEvent != null ? !calendarEvent.equals(that.calendarEvent) : that.calendarEvent != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Matches equals, so equal events hash alike; a null event hashes to 0.
        return calendarEvent != null ? calendarEvent.hashCode() : 0;
    }

    @Override
    public void onCreate(final Context ctx, Window window) {

        // Fires only on a single, normal-level click of Select; the event is read from the field
        // when the click arrives.
        RemoteEventListener selectListener = new RemoteEventListener(new InputEvent(InputEvent.ButtonId.SELECT,InputEvent.ButtonClickType.SINGLE_CLICK, InputEvent.InputLevel.NORMAL)) {
            @Override
            public void trigger() {
                CalendarUtils.showQuickReplyControllerForEvent(ctx, CalendarPage.this.calendarEvent, "through_notification");
            }

        };
        window.addRemoteEventListener(selectListener);
    }

    @Override
    public String getAnalyticsName() {
        return "Calendar";
    }


    protected Layer createHeaderLayer(ColorScheme colorScheme) {

        Layer containerLayer = new Layer(new Rect(0,0,144,25));
        containerLayer.setBackgroundColor(Color.CLEAR);

        // time period
        String timeString = CalendarUtils.getTimePeriodString(calendarEvent);

        // Longer strings get a smaller left inset; e.g. "9:00am - 10:30am" has 16 characters, so
        // padding is 30 and the third rect value is 144 - 30 - 5 = 109.
        int padding = timeString.length() > 4 ? 30 : 50;


        TextLayer timeLayer = new TextLayer(new Rect(padding, 0, 144 - padding - 5, 25), TextLayer.Font.GOTHIC_18, timeString);

        timeLayer.setTextColor(Color.BLACK);
        containerLayer.addChild(timeLayer);

        // calendar icon

        ImageLayer iconLayer = new ImageLayer(new Rect(padding - 20, 5,0,0), "home-calendar-inverted.png");
        // The icon sits 20 units left of where the time text starts; with padding 30 it lands at x
        // 10.
        containerLayer.addChild(iconLayer);
        return containerLayer;
    }



    @Override
    protected Layer createPreviewLayer(ColorScheme colorScheme, Window window, Event highlightEvent, Event[] stopHighlightEvents) {

        Layer headerLayer = createHeaderLayer(colorScheme);

        Layer containerLayer = new Layer(new Rect(0,0, 144,50));

        // Covers the whole preview row and starts hidden; making it visible inverts what lies
        // beneath, which is how the row shows as highlighted.
        Layer inverterLayer = new Layer(new Rect(0,0,144,50));

        inverterLayer.setInverted(true);
        inverterLayer.setVisible(false);

        containerLayer.addChild(headerLayer);
        containerLayer.addChild(inverterLayer);


        // The window itself toggles the inverter: highlightEvent shows it, and each entry of
        // stopHighlightEvents gets its own action hiding it again.
        SetVisibleAction showAction = new SetVisibleAction(highlightEvent, inverterLayer.getLayerId(),true);
        window.addEventAction(showAction);

        for(int i = 0; i < stopHighlightEvents.length; ++i) {
            SetVisibleAction hideAction = new SetVisibleAction(stopHighlightEvents[i], inverterLayer.getLayerId(), false);
            window.addEventAction(hideAction);
        }

        return containerLayer;
    }





    @Override
    protected Layer createContentLayer(ColorScheme colorScheme) {

        Layer contentLayer = new Layer(new Rect(0,0,144,138));
        contentLayer.setFlag(Layer.LayerFlag.GROW_HEIGHT, true);
        contentLayer.setFlag(Layer.LayerFlag.STACK_CHILDREN, true);

        Layer headerLayer = createHeaderLayer(colorScheme);
        contentLayer.addChild(headerLayer);

        // Header goes in first and the title second, so the title follows the time range within
        // the content layer.
        TextLayer titleLayer = new TextLayer(new Rect(5,0,134, 80), TextLayer.Font.GOTHIC_28_BOLD, calendarEvent.title);
        titleLayer.setFlag(Layer.LayerFlag.GROW_HEIGHT, true);
        colorScheme.apply(titleLayer);
        contentLayer.addChild(titleLayer);

        return contentLayer;
    }
}
