/*
 * Drives the launcher start twice in one Robolectric run through AppHarness. The first launch, as
 * a new user, passes through the splash to the tutorial. After sign-in and close, the second
 * launch, as an onboarded user, stays on the hub. h.shown is compared against the exact list of
 * opened activities.
 */
package com.cymenex.app;

import android.view.View;

import com.cymenex.AppHarness;
import com.cymenex.android.R;
import com.cymenex.app.ui.activities.AWActivityCymenex;
import com.cymenex.app.ui.activities.AWActivitySplash;
import com.cymenex.app.ui.activities.AWActivityTutorial;
import com.cymenex.background.CymenexService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * J1: the launcher start shows the splash while CymenexService binds, then the tutorial for a new
 * user and, once onboarded, the hub.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
	private AppHarness h;

	@After
	public void stop() {
		h.stop();
	}

	@Test
	public void startShowsTutorialThenHub() throws Exception {
		h = AppHarness.start();
		h.launch();

		// Exact order matters: launcher, then splash while the service binds, then tutorial.
		assertEquals(Arrays.asList(AWActivityCymenex.class, AWActivitySplash.class, AWActivityTutorial.class), h.shown);
		// The harness's service is the same object as the static instance the app uses.
		assertSame(h.service(), CymenexService.getInstance());
		assertTrue(h.texts().contains("Sign in with Google"));

		h.signIn(AppHarness.EMAIL);
		h.close();
		// Here launch returns the launcher activity itself, which stays in front as the hub.
		AWActivityCymenex hub = h.launch();

		assertEquals(Arrays.asList(AWActivityCymenex.class, AWActivitySplash.class), h.shown);
		assertSame(hub, h.front());
		// All eight hub buttons, including menu and Improve, must be shown.
		for (int id : new int[] { R.id.btn_alerts, R.id.btn_sms, R.id.btn_calendar, R.id.btn_email, R.id.btn_weather,
				R.id.btn_general, R.id.btn_cymenex_menu, R.id.btn_improve }) {
			assertEquals(View.VISIBLE, hub.findViewById(id).getVisibility());
		}
	}
}
