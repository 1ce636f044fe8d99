/*
 * Builds the home-screen stream card for the music use case and answers the card callbacks for it.
 * The constructor stacks up to three text rows (artist, track, album) taken from the use case
 * once, at build time. The use case is kept so the watchface icon text can show the current
 * playing state whenever it is asked. Selecting the card hands off to PebbleIO to launch the music
 * app.
 */
package com.cymenex.pebble_app;

import android.content.Context;

import com.cymenex.UIStructs.Layer;
import com.cymenex.UIStructs.Rect;
import com.cymenex.UIStructs.TextLayer;
import com.cymenex.models.MusicBossUseCase;
import com.cymenex.pebble.ColorScheme;
import com.cymenex.pebble.PebbleIO;

/**
 * This represents the Music record that appears in the stream on the Home-screen.
 */
public class MusicBossCard extends Card {

    /**
     * Kept after construction because getWatchfaceIconText asks it for the playing state each time
     * it is called.
     */
    MusicBossUseCase musicBossUseCase;

    public MusicBossCard(ColorScheme colorScheme, MusicBossUseCase useCase, Watchface watchface)
    {
        super(colorScheme, watchface);
        musicBossUseCase = useCase;
        // Stacking makes the rows sit one below another in the order added: artist, then track,
        // then album.
        setFlag(Layer.LayerFlag.STACK_CHILDREN, true);
        setVerticalPadding((byte)5);

        String artist = useCase.getArtist();
        // An empty string adds no row, so a card with no artist starts directly with the track.
        if (artist.length() > 0)
        {
            // The rectangle starts with zero height; GROW_HEIGHT lets the layer grow to fit its
            // text.
            TextLayer artistLayer = new TextLayer(new Rect(5, 0, 134, 0), TextLayer.Font.GOTHIC_18, artist);
            artistLayer.setFlag(Layer.LayerFlag.GROW_HEIGHT, true);
            colorScheme.apply(artistLayer);
            addChild(artistLayer);
        }
        String track = useCase.getTrack();
        if (track.length() > 0)
        {
            TextLayer trackLayer = new TextLayer(new Rect(5, 0, 134, 0), TextLayer.Font.GOTHIC_24_BOLD, track);
            trackLayer.setFlag(Layer.LayerFlag.GROW_HEIGHT, true);
            colorScheme.apply(trackLayer);
            addChild(trackLayer);
        }
        String album = useCase.getAlbum();
        if (album.length() > 0)
        {
            TextLayer albumLayer = new TextLayer(new Rect(5, 0, 134, 0), TextLayer.Font.GOTHIC_18, album);
            albumLayer.setFlag(Layer.LayerFlag.GROW_HEIGHT, true);
            colorScheme.apply(albumLayer);
            addChild(albumLayer);
        }
    }

    @Override
    public String getLoadingMessage() {
        return "Launching..";
    }

    @Override
    public String getIconUri() {
        return "home-music-boss.png";
    }

    @Override
    public String getWatchfaceIconText() {
        // Shows ">" while music is playing and "||" otherwise.
        return (musicBossUseCase.isMusicPlaying() ? ">" : "||");
    }

    @Override
    public void onSelected(Context c) {
        PebbleIO.launchMusicBoss(c);
    }
}
