package com.cymenex.pebble_app;

import android.content.Intent;

import com.cymenex.AppHarness;
import com.cymenex.background.CymenexService;
import com.cymenex.models.MusicBossEventData;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** J19: track data (message 3015) makes the music card; selecting it launches the music watch app. */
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

		// A track heard more than ten minutes ago makes no card.
		play(System.currentTimeMillis() - 11 * 60000);
		assertFalse(h.watch.describe(), h.watch.texts().contains("Feeling Good"));

		play(System.currentTimeMillis());
		assertTrue(h.watch.describe(), h.watch.texts().containsAll(Arrays.asList("Nina Simone", "Feeling Good", "Pastel Blues")));
		h.watch.selectPage(0);
		h.settle();
		assertEquals(UUID.fromString("e4168f6c-b485-4b6f-99c4-94aa957e86d5"), h.watch.launched.get(h.watch.launched.size() - 1));
		assertFalse(h.watch.running);
	}

	private void play(long at) {
		MusicBossEventData track = new MusicBossEventData();
		track.artist = "Nina Simone";
		track.track = "Feeling Good";
		track.album = "Pastel Blues";
		track.timestamp = at;
		h.app.startService(new Intent(h.app, CymenexService.class).putExtra("message", 3015).putExtra("eventData", track));
		h.settle();
	}
}
