package com.cymenex.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.PopupMenu;

import com.cymenex.AppHarness;
import com.cymenex.android.R;
import com.cymenex.pebble.PebbleIO;
import com.cymenex.settings.AWSettings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J10: the hub's menu installs the watch app (the bundled file, or the store page while no watch
 * app is known) and Improve writes feedback or a bug report with the log file attached.
 */
@RunWith(RobolectricTestRunner.class)
public class HubMenuTest {
	private AppHarness h;

	@After
	public void stop() {
		h.stop();
	}

	/** Picks "Install Pebble App" from the hub's menu; the intent Android gets for it. */
	private Intent installFromMenu() {
		h.click(R.id.btn_cymenex_menu);
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.menu_home_install));
		return shadowOf(h.app).getNextStartedActivity();
	}

	/** Taps Improve and picks an item of its dialog; the mail intent inside the chooser. */
	private Intent improve(int item) {
		h.click(R.id.btn_improve);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("What would you like to do?", shadowOf(dialog).getTitle().toString());
		shadowOf(dialog).clickOnItem(item);
		Intent chooser = shadowOf(h.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	@Test
	public void installWatchAppAndImprove() throws Exception {
		h = AppHarness.start();
		h.launchSignedIn(AppHarness.EMAIL);

		// The watch told its app version, so the bundled watch app is handed to the Pebble app.
		Intent sideload = installFromMenu();
		assertEquals(Intent.ACTION_VIEW, sideload.getAction());
		assertEquals("application/pbw", sideload.getType());
		assertEquals("file", sideload.getData().getScheme());
		byte[] bundled;
		try (InputStream in = h.app.getAssets().open("Cymenex.pbw")) {
			bundled = new byte[in.available()];
			in.read(bundled);
		}
		assertArrayEquals(bundled, Files.readAllBytes(new File(sideload.getData().getPath()).toPath()));

		Intent feedback = improve(0);
		assertEquals(Intent.ACTION_SENDTO, feedback.getAction());
		assertEquals("mailto", feedback.getData().getScheme());
		assertEquals("feedback@mail.example", feedback.getData().getSchemeSpecificPart());

		Intent bug = improve(1);
		assertEquals("bugs@mail.example", bug.getData().getSchemeSpecificPart());
		assertEquals("Bug report", bug.getStringExtra(Intent.EXTRA_SUBJECT));
		Uri log = bug.getParcelableExtra(Intent.EXTRA_STREAM);
		String text = new String(Files.readAllBytes(new File(log.getPath()).toPath()), "UTF-8");
		assertTrue(text, text.contains("Pebble app version: 19") && text.contains("------- MailService status"));

		// With no watch app known, the store page opens instead.
		AWSettings.setCurrentPebbleAppVersion(h.app, -1);
		Intent store = installFromMenu();
		assertEquals(Uri.parse("pebble://appstore/" + PebbleIO.APP_UUID), store.getData());
		assertTrue((store.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}
}
