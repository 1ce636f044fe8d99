package com.cymenex.standin;

import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Date;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test-side glue for the stand-in watch (stubs/com/cymenex/standin/StandInWatch.java): the
 * Robolectric calls that main code may not make.
 */
public final class WatchRunner {
	private WatchRunner() {
	}

	/**
	 * Makes the stand-in watch on the application and registers its state provider where
	 * PebbleKit.isWatchConnected looks. Call it in each test before the app's service starts.
	 */
	public static StandInWatch start() {
		Robolectric.buildContentProvider(StandInWatch.StateProvider.class).create(StandInWatch.AUTHORITY);
		return new StandInWatch(RuntimeEnvironment.getApplication());
	}

	/**
	 * Runs the main looper, its clock kept with real time (PebbleIO sends from its own timer
	 * thread, one packet each 35 ms), until no broadcast has reached the watch for quietMs, or
	 * for at most maxMs.
	 */
	public static void settle(StandInWatch watch, long quietMs, long maxMs) {
		long start = new Date().getTime(), last = start, quietSince = start;
		int seen = watch.activity;
		while (true) {
			long now = new Date().getTime();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
			last = now;
			if (watch.activity != seen) {
				seen = watch.activity;
				quietSince = now;
			} else if (now - quietSince >= quietMs || now - start >= maxMs) {
				return;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	public static void settle(StandInWatch watch) {
		settle(watch, 300, 10000);
	}

	/** The index of the row with that title in the first section of the top window's menu. */
	public static int row(StandInWatch watch, String title) {
		StandInWatch.Layer menu = watch.top().layers.get(0);
		for (int row = 0; menu.rows != null && row < menu.rows.get(0).size(); row++) {
			if (title.equals(menu.rows.get(0).get(row)[0])) {
				return row;
			}
		}
		throw new AssertionError("no row " + title + " in " + watch.describe());
	}

	/** Presses a button on the watch and waits for the phone's answer. */
	public static void press(StandInWatch watch, int button) {
		watch.press(button);
		settle(watch);
	}
}
