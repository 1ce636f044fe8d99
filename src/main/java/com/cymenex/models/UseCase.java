/*
 * Base for objects that turn a color scheme and a watchface into a Card; subclasses build the card
 * and may cache it or report expiry.
 */
package com.cymenex.models;

import android.content.Context;

import com.cymenex.pebble.ColorScheme;
import com.cymenex.pebble_app.Card;
import com.cymenex.pebble_app.Watchface;

import org.json.JSONObject;

public abstract class UseCase {
    ColorScheme colorScheme;
    Card card;
    JSONObject metadataJson;

    protected abstract Card createCard(Context c, ColorScheme colorScheme, Watchface watchface);

    protected boolean cacheCard() {
        return false;
    }

    public boolean isExpired() {
        return false;
    }

    public Card getCard(Context c, ColorScheme colorScheme, Watchface watchface) {
        this.colorScheme = colorScheme;
        // Without caching a new card is built on every call; with it, the first card is kept and
        // later schemes or watchfaces do not change it.
        if (!cacheCard() || this.card == null) {
            this.card = createCard(c, colorScheme, watchface);
        }
        return this.card;
    }

    protected UseCase() {
    }

}
