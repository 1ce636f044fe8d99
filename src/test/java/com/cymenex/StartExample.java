package com.cymenex;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.cymenex.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * The start as Android runs it (not a test; run it with mvn -q test -Dtest=StartExample): the
 * stand-in server, watch and Gmail, the launcher activity, the splash while CymenexService binds, the
 * tutorial, sign-in, the hub and the settings screen of each hub button. Prints each screen and the watch, and saves the hub as start.png
 * in the build directory.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartExample {

	@Test
	public void start() throws Exception {
		AppHarness h = AppHarness.start();
		System.out.println("server " + h.server.url());
		// The signed-in account's Gmail: a GreenMail mailbox behind the Gmail stand-in.
		h.gmail();
		h.launch();
		print(h, "after launch");
		h.signIn(AppHarness.EMAIL);
		print(h, "after sign-in as " + AppHarness.EMAIL);
		System.out.println("screen saved: " + save(h.front()));
		for (int id : new int[] { R.id.btn_alerts, R.id.btn_sms, R.id.btn_calendar, R.id.btn_email, R.id.btn_weather,
				R.id.btn_general }) {
			h.click(id);
			System.out.println("== hub button " + h.app.getResources().getResourceEntryName(id) + ": "
					+ h.front().getClass().getSimpleName() + " " + h.texts());
			h.front().finish();
			h.settle();
		}
		h.stop();
	}

	private static void print(AppHarness h, String when) {
		System.out.println("== " + when + ": screens opened " + h.shown);
		System.out.println("front " + h.front().getClass().getSimpleName() + ": " + h.texts());
		System.out.println("watch: " + h.watch.describe());
	}

	private static File save(Activity a) throws Exception {
		View v = a.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(bitmap));
		Properties p = new Properties();
		try (InputStream in = StartExample.class.getResourceAsStream("/com/android/tools/test_config.properties")) {
			p.load(in);
		}
		File out = new File(new File(p.getProperty("android_resource_apk")).getParentFile(), "start.png");
		try (OutputStream o = new FileOutputStream(out)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, o);
		}
		return out;
	}
}
