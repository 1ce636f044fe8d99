/*
 * Base for watchface cards: a layer with rect (0, 84, 144, 84) painted with the scheme's
 * background. Subclasses supply the icon, icon text and selection behaviour, and may override
 * isSelectable and the loading message. setExpirationTime arms a timer that reports this card to
 * Watchface.onCardExpired, and onDestroyed cancels it.
 */
package com.cymenex.pebble_app;

import android.content.Context;

import com.cymenex.UIStructs.Layer;
import com.cymenex.UIStructs.Rect;
import com.cymenex.pebble.ColorScheme;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public abstract class Card extends Layer {

    public Card(ColorScheme colorScheme, Watchface watchface ) {
        super(new Rect(0,84, 144, 84));
        colorScheme.applyToBackground(this);
        this.watchface = watchface;
    }

    Watchface watchface;
    public boolean isSelectable() {
        return true;
    }

    public String getLoadingMessage() {
        return "Fetching..";
    }

    public abstract String getIconUri();
    public abstract String getWatchfaceIconText();
    public abstract void onSelected(Context c);

    /**
     * Created eagerly; onDestroyed sets it to null and setExpirationTime makes a new one.
     */
    Timer timer = new Timer();

    TimerTask timerTask;

    protected void setExpirationTime(final Context ctx, final long expirationTimestamp) {
        if(timer == null) {
            timer = new Timer();
        }
        // Keeps one pending expiry per card by cancelling the previous task.
        if(timerTask != null) {
            timerTask.cancel();
        }


        final Watchface finalWatchface = watchface;
        final Card card = this;
        timerTask = new TimerTask() {
            @Override
            public void run() {
                finalWatchface.onCardExpired(ctx, card);
            }
        };
        // The timestamp is in seconds; e.g. a timestamp 600 s from now gives 600,000 ms. The task
        // then runs on the Timer's own thread, not the UI thread.
        long delay = expirationTimestamp * 1000 - new Date().getTime();

        timer.schedule(timerTask, delay );
    }



    /**
     * Cancelling here stops a removed card from later reporting itself as expired, and ends its
     * timer thread; setExpirationTime makes a new timer if the card is used again.
     */
    public void onDestroyed() {
        if(timerTask != null) {
            timerTask.cancel();
        }
        if(timer != null) {
            timer.cancel();
            timer = null;
        }
    }
}
