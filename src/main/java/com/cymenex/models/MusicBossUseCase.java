/*
 * Keeps the latest music event and treats the music card as active for ten minutes after it. Each
 * new event replaces the previous one and asks the PebbleManager to refresh from the music source.
 */
package com.cymenex.models;

import android.content.Context;
import android.media.AudioManager;

import com.cymenex.background.CymenexService;
import com.cymenex.pebble.ColorScheme;
import com.cymenex.pebble_app.Card;
import com.cymenex.pebble_app.MusicBossCard;
import com.cymenex.pebble_app.PebbleManager;
import com.cymenex.pebble_app.Watchface;

import java.util.Calendar;

public class MusicBossUseCase extends UseCase {

    public static long TIMEOUT = 10 * 60 * 1000; // 10 minutes
    MusicBossEventData lastEventData;
    CymenexService cymenexService;

    public MusicBossUseCase(CymenexService service) {
        cymenexService = service;
    }

    private long millisSinceLastEvent() {
        if (lastEventData == null)  {
            // With no event yet this returns 10,000,000 ms, which is larger than the 600,000 ms
            // TIMEOUT, so isActive is false.
            return  10000000;
        }
        else {
            return Calendar.getInstance().getTimeInMillis() - lastEventData.timestamp;
        }
    }

    /**
     * The track, album and artist getters need an event first; with none they throw a
     * NullPointerException.
     */
    public String getTrack() {
        return lastEventData.track;
    }
    public String getAlbum() {
        return lastEventData.album;
    }
    public String getArtist() {
        return lastEventData.artist;
    }

    @Override
    protected boolean cacheCard() {
        return false;
    }

    @Override
    protected Card createCard(Context ctx, ColorScheme colorScheme, Watchface watchface) {
        return new MusicBossCard(colorScheme, this, watchface);
    }

    public boolean isMusicPlaying() {
        // Any failure reaching the audio service is reported as no music playing.
        try {
            AudioManager mgr = (AudioManager) cymenexService.getSystemService(Context.AUDIO_SERVICE);
            return mgr.isMusicActive();
        }
        catch(Exception e) {
            return false;
        }
    }
    /**
     * The context argument is not read; only the time since the last event decides.
     */
    public boolean isActive(Context c) {
        return millisSinceLastEvent() < TIMEOUT;
    }

    public void onEvent(MusicBossEventData eventData) {
        this.lastEventData = eventData;
        cymenexService.getPebbleManager().onUseCaseChanged(cymenexService, this, PebbleManager.Source.MUSIC_BOSS);
    }
}
