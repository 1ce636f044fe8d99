/*
 * Runs three independent tests on model classes, with no harness and with the Robolectric
 * application as Context. ServerSyncData is built from raw JSON strings. MusicBossUseCase is
 * checked by the age of its last event. Taxonomy nodes build the full message from the path chosen
 * through the tree.
 */
package com.cymenex.models;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Rules of the server's watch content, of the music card's life and of building a message from the taxonomy. */
@RunWith(RobolectricTestRunner.class)
public class ModelRulesTest {
	/**
	 * This shared context starts nothing, so the class has no teardown.
	 */
	private final Context c = RuntimeEnvironment.getApplication();

	@Test
	public void unreadableSyncIsInvalidButBadEntriesAreOnlySkipped() throws Exception {
		// A body that is not JSON, and an empty body, both leave the data invalid.
		assertFalse(new ServerSyncData(c, "<html>502 Bad Gateway</html>").isValid());
		assertFalse(new ServerSyncData(c, "").isValid());

		// Junk, unknown types and entries without metadata are skipped; the rest still arrives.
		JSONObject event = new JSONObject().put("title", "Standup").put("startTime", 2000000000L).put("endTime", 2000000600L);
		// A bare number, an unknown type and a calendar entry without metadata are all skipped,
		// leaving 0 use cases.
		JSONArray useCases = new JSONArray().put(5).put(new JSONObject().put("type", "NoSuchUseCase").put("metadata", event))
				.put(new JSONObject().put("type", "CalendarUseCase"));
		// The string "x" is skipped and the calendar entry kept, giving 1 notification.
		JSONArray notifications = new JSONArray().put("x").put(new JSONObject().put("type", "CalendarNotification").put("metadata", event));
		ServerSyncData data = new ServerSyncData(c, new JSONObject().put("useCases", useCases).put("notifications", notifications)
				.put("requiredVersion", new JSONObject().put("code", 42)).toString());
		assertTrue(data.isValid());
		assertEquals(0, data.getUseCases().size());
		assertEquals(1, data.notifications.size());
		assertEquals("Standup", ((CalendarNotification) data.notifications.get(0)).getEvent().getTitle());
		// requiredVersion.code arrives as minAndroidVersionCode.
		assertEquals(42, data.minAndroidVersionCode);
	}

	@Test
	public void musicCardOnlyForTenMinutesAfterTheLastTrack() {
		// With no last event the card is inactive.
		MusicBossUseCase music = new MusicBossUseCase(null);
		assertFalse(music.isActive(c));
		music.lastEventData = new MusicBossEventData();
		// At 11 minutes old the card is inactive and at 9 it is active; the 10-minute boundary
		// lies between and is not hit exactly.
		music.lastEventData.timestamp = System.currentTimeMillis() - 11 * 60000;
		assertFalse(music.isActive(c));
		music.lastEventData.timestamp = System.currentTimeMillis() - 9 * 60000;
		assertTrue(music.isActive(c));
	}

	@Test
	public void additionsJoinTheChosenMessage() {
		Taxonomy.Node root = Taxonomy.getTaxonomy(c).getRootMessages();
		Taxonomy.Node plus = child(root, "On my way").createAdditionsNode();
		// The additions come before the whole message tree; a period joins unless the message already ends a sentence.
		assertEquals("See you soon", plus.getChildren().get(0).getDisplay());
		// "On my way" and "Talk later" are joined as "On my way" + ". " + "Talk later".
		assertEquals("On my way. Talk later", child(plus, "Talk later").getFullMessage());
		Taxonomy.Node backIn = child(child(plus, "Time"), "Back in ...");
		// "Back in ..." takes "15 minutes" in place of its dots, and the result is then joined
		// after a period.
		assertEquals("On my way. Back in 15 minutes", child(backIn, "15 minutes").getFullMessage());
		Taxonomy.Node where = child(child(root, "Meet"), "Where are you?");
		// "Where are you?" already ends a sentence, so only a space joins it.
		assertEquals("Where are you? I'm here", child(child(where.createAdditionsNode(), "Meet"), "I'm here").getFullMessage());
		assertEquals("Running 30 minutes late", child(child(child(root, "Running late"), "Running ... late"), "30 minutes").getFullMessage());
	}

	/**
	 * Returns the first child whose display text matches; fail() throws, so the trailing null is
	 * never returned.
	 */
	private static Taxonomy.Node child(Taxonomy.Node node, String display) {
		for (Taxonomy.Node n : node.getChildren()) {
			if (n.getDisplay().equals(display)) return n;
		}
		fail("no " + display + " under " + node.getDebugPath());
		return null;
	}
}
