/*
 * Sends two track-change broadcasts and checks that the watch card shows only the newest artist,
 * track and album. It then selects the card's page and checks which watch app was launched last.
 */
package com.cymenex.pebble_app;

import android.content.Intent;

import com.cymenex.AppHarness;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** J19: a music player's track change makes the music card; selecting it launches the music watch app. */
@RunWith(RobolectricTestRunner.class)
public class MusicCardTest {
	private AppHarness h;

	@After
	public void stop() {
		h.stop();
	}

	@Test
	public void musicCardLaunchesMusicApp() throws Exception {
		h = AppHarness.start();
		h.launchSignedIn(AppHarness.EMAIL);

		play("Nina Simone", "Feeling Good", "Pastel Blues");
		assertTrue(h.watch.describe(), h.watch.texts().containsAll(Arrays.asList("Nina Simone", "Feeling Good", "Pastel Blues")));
		// The next track replaces the first on the card.
		play("Miles Davis", "So What", "Kind of Blue");
		assertTrue(h.watch.describe(), h.watch.texts().containsAll(Arrays.asList("Miles Davis", "So What", "Kind of Blue")));
		assertFalse(h.watch.describe(), h.watch.texts().contains("Feeling Good"));
		h.watch.selectPage(0);
		h.settle();
		assertEquals(UUID.fromString("e4168f6c-b485-4b6f-99c4-94aa957e86d5"), h.watch.launched.get(h.watch.launched.size() - 1));
		assertFalse(h.watch.running);
	}

	/** A music player's track-change broadcast. */
	private void play(String artist, String track, String album) {
		// Settling after the broadcast lets the app's receiver run and update the card before the
		// caller reads the watch texts.
		h.app.sendBroadcast(new Intent("com.android.music.metachanged").putExtra("artist", artist).putExtra("track", track).putExtra("album", album));
		h.settle();
	}
}
