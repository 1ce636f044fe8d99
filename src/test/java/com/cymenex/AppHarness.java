package com.cymenex;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cymenex.app.ui.activities.AWActivityCymenex;
import com.cymenex.background.CymenexService;
import com.cymenex.config.AWConfig;
import com.cymenex.standin.BackendServer;
import com.cymenex.standin.GmailImap;
import com.cymenex.standin.PhoneStore;
import com.cymenex.standin.StandInWatch;
import com.cymenex.standin.WatchRunner;
import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.DummySSLServerSocketFactory;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays Android for the job tests: starts the stand-in server and watch, points the app at the
 * server, creates CymenexService when it is bound or started, opens each activity the app starts
 * (passing results back to the one that asked) and runs the main looper with its clock kept
 * with real time while loopj, AsyncTask and PebbleIO work on their own threads.
 */
public final class AppHarness {
	public static final String EMAIL = "ann@example.com";

	public final BackendServer server;
	public final StandInWatch watch;
	public final Application app;
	private CymenexService service;
	private GmailImap gmailImap;
	private GreenMail gmailBox;
	private int startId;
	private final List<Screen> screens = new ArrayList<>();
	/** Every activity opened, in order. */
	public final List<Class<?>> shown = new ArrayList<>();

	private static final class Screen {
		final ActivityController<? extends Activity> controller;
		final Intent intent;
		final Activity caller;
		final int requestCode;

		Screen(ActivityController<? extends Activity> controller, Intent intent, Activity caller, int requestCode) {
			this.controller = controller;
			this.intent = intent;
			this.caller = caller;
			this.requestCode = requestCode;
		}
	}

	private static boolean started;

	private AppHarness(BackendServer server) {
		if (started) {
			server.stop();
			throw new IllegalStateException("PebbleIO links the watch once per JVM: one AppHarness.start() per test class");
		}
		started = true;
		this.server = server;
		System.setProperty(AWConfig.SERVER_PROPERTY, server.url());
		System.setProperty("cymenex.weather.endpoint", "http://127.0.0.1:" + server.port());
		System.setProperty("cymenex.googleapis", server.url());
		System.setProperty("cymenex.gmail.imap.host", "127.0.0.1");
		app = RuntimeEnvironment.getApplication();
		// An application made before the setting was set reads it again through its own call.
		if (!server.url().equals(AWHTTPClient.getServerEndpoint())) {
			AWHTTPClient.initialize(app);
		}
		watch = WatchRunner.start();
	}

	/** Server, watch and application; nothing else of the app runs yet. */
	public static AppHarness start() throws IOException {
		return new AppHarness(new BackendServer(0).start());
	}

	public void stop() {
		close();
		server.stop();
		if (gmailImap != null) {
			gmailImap.stop();
			gmailBox.stop();
		}
	}

	/**
	 * Gmail's IMAP, for the Gmail listener: a GreenMail server (any login taken, so the token passes; stopped
	 * with the harness) behind the GmailImap stand-in, with GreenMail's self-signed certificate, which the app
	 * takes through the JDK's TLS trusting all (the test class runs with @ConscryptMode(OFF)).
	 */
	public GreenMail gmail() throws Exception {
		gmailBox = new GreenMail(ServerSetupTest.IMAP.dynamicPort())
				.withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());
		gmailBox.start();
		SSLContext trustAll = SSLContext.getInstance("TLS");
		trustAll.init(null, new TrustManager[] { new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] chain, String type) {
			}
			public void checkServerTrusted(X509Certificate[] chain, String type) {
			}
			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		} }, null);
		SSLContext.setDefault(trustAll);
		gmailImap = new GmailImap(gmailBox.getImap().getPort(), new DummySSLServerSocketFactory());
		System.setProperty("cymenex.gmail.imap.port", String.valueOf(gmailImap.port()));
		return gmailBox;
	}

	/** Leaves the app: destroys every open activity (the service stays). */
	public void close() {
		for (int i = screens.size() - 1; i >= 0; i--) {
			screens.get(i).controller.pause().stop().destroy();
		}
		screens.clear();
	}

	/** A Google account on the device, as the sign-in stand-in looks for it. */
	public void addGoogleAccount(String email) {
		shadowOf(AccountManager.get(app)).addAccount(new Account(email, "com.google"));
	}

	/** Gives the device its SMS store and contacts (PhoneStore), empty; call before the app starts. */
	public void addPhoneStores() {
		Robolectric.buildContentProvider(PhoneStore.class).create("sms");
		Robolectric.buildContentProvider(PhoneStore.class).create(ContactsContract.AUTHORITY);
	}

	/**
	 * An SMS arrives as the radio hands it over (after addPhoneStores): the SMS app files it in the
	 * inbox, and SMS_RECEIVED goes out with its 3GPP PDU (UCS-2 text, sent at millis, whole seconds).
	 */
	public void receiveSms(String from, String text, long millis) {
		ContentValues row = new ContentValues();
		row.put("address", from);
		row.put("body", text);
		row.put("date", System.currentTimeMillis());
		row.put("date_sent", millis);
		app.getContentResolver().insert(Uri.parse("content://sms/inbox"), row);
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		String digits = from.replace("+", "");
		pdu.write(0); // no service centre address
		pdu.write(0x04); // SMS-DELIVER
		pdu.write(digits.length());
		pdu.write(0x91); // international number
		for (int i = 0; i < digits.length(); i += 2) {
			pdu.write((i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xf) << 4 | digits.charAt(i) - '0');
		}
		pdu.write(0); // protocol id
		pdu.write(0x08); // UCS-2
		ZonedDateTime t = Instant.ofEpochMilli(millis).atZone(ZoneOffset.UTC);
		for (int v : new int[] { t.getYear() % 100, t.getMonthValue(), t.getDayOfMonth(), t.getHour(), t.getMinute(), t.getSecond(), 0 }) {
			pdu.write(v % 10 << 4 | v / 10);
		}
		byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
		pdu.write(body.length);
		pdu.write(body, 0, body.length);
		app.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
				.putExtra("pdus", new Object[] { pdu.toByteArray() }).putExtra("format", "3gpp"));
		settle();
	}

	/** Taps the launcher icon: the hub with the launcher intent, then runs until quiet. */
	public AWActivityCymenex launch() {
		shown.clear();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		open(launch, null, -1);
		settle();
		return (AWActivityCymenex) screens.get(0).controller.get();
	}

	/** Launches, signs in from the tutorial and returns the hub, in front again. */
	public AWActivityCymenex launchSignedIn(String email) {
		AWActivityCymenex hub = launch();
		signIn(email);
		return hub;
	}

	/** Signs in from the tutorial's sign-in button (AuthFragment2) and runs until connected. */
	public void signIn(String email) {
		addGoogleAccount(email);
		click(com.cymenex.android.R.id.auth_button);
		until(() -> service().getAuthManager().isConnectedToServer());
		settle();
	}

	/** The running CymenexService, made the way Android makes it on the first bind or start. */
	public CymenexService service() {
		if (service == null) {
			service = Robolectric.buildService(CymenexService.class).create().get();
		}
		return service;
	}

	/** The activity in front. */
	public Activity front() {
		return screens.isEmpty() ? null : screens.get(screens.size() - 1).controller.get();
	}

	/** Clicks a view of the front activity and runs until quiet. */
	public void click(int viewId) {
		View v = front().findViewById(viewId);
		if (v == null) {
			throw new AssertionError("no view " + viewId + " on " + front());
		}
		v.performClick();
		settle();
	}

	/** Taps the row or button of the front activity that shows this text, and settles. */
	public void clickText(String text) {
		View v = withText(front().getWindow().getDecorView(), text);
		while (v != null && !v.hasOnClickListeners()) {
			v = v.getParent() instanceof View ? (View) v.getParent() : null;
		}
		if (v == null) {
			throw new AssertionError("nothing to tap shows \"" + text + "\": " + texts());
		}
		v.performClick();
		settle();
	}

	private static View withText(View v, String text) {
		if (v.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = withText(((ViewGroup) v).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The texts shown by the front activity, in view order. */
	public List<String> texts() {
		List<String> out = new ArrayList<>();
		if (front() != null) {
			collect(front().getWindow().getDecorView(), out);
		}
		return out;
	}

	private static void collect(View v, List<String> out) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			out.add(((TextView) v).getText().toString());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}

	/** Runs the app until nothing has happened for 300 ms (at most 10 s). */
	public void settle() {
		settle(300, 10000);
	}

	public void settle(long quietMs, long maxMs) {
		long start = System.currentTimeMillis(), quietSince = start;
		int seen = watch.activity;
		while (true) {
			boolean busy = step() || watch.activity != seen;
			seen = watch.activity;
			long now = System.currentTimeMillis();
			if (busy) {
				quietSince = now;
			} else if (now - quietSince >= quietMs || now - start >= maxMs) {
				return;
			}
			sleep();
		}
	}

	/** Runs the app until the condition holds; fails after 30 s. */
	public void until(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting; front: " + front() + " texts: " + texts());
			}
			step();
			sleep();
		}
	}

	private long last = System.currentTimeMillis();

	/** One turn of the host: main looper, started services and activities, finished activities. */
	private boolean step() {
		long now = System.currentTimeMillis();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, now - last)));
		last = now;
		boolean busy = false;
		Intent started;
		while ((started = shadowOf(app).getNextStartedService()) != null) {
			startService(started);
			busy = true;
		}
		ShadowActivity.IntentForResult next;
		while (front() != null && (next = shadowOf(front()).getNextStartedActivityForResult()) != null) {
			ComponentName c = next.intent.getComponent();
			if (c != null && c.getPackageName().equals(app.getPackageName())) {
				open(next.intent, front(), next.requestCode);
			}
			busy = true;
		}
		for (int i = screens.size() - 1; i >= 0; i--) {
			Screen s = screens.get(i);
			if (s.controller.get().isFinishing()) {
				screens.remove(i);
				Activity a = s.controller.get();
				if (s.caller != null && s.requestCode >= 0) {
					shadowOf(s.caller).receiveResult(s.intent, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
				}
				s.controller.pause().stop().destroy();
				if (i == screens.size() && i > 0) {
					screens.get(i - 1).controller.resume();
				}
				busy = true;
			}
		}
		return busy || !shadowOf(Looper.getMainLooper()).isIdle();
	}

	private void open(Intent intent, Activity caller, int requestCode) {
		if (!screens.isEmpty()) {
			screens.get(screens.size() - 1).controller.pause();
		}
		if (intent.getComponent().getClassName().equals(AWActivityCymenex.class.getName()) && service == null) {
			// Android makes the service the hub binds (BIND_AUTO_CREATE) and hands over its binder.
			shadowOf(app).setComponentNameAndServiceForBindService(
					new ComponentName(app, CymenexService.class), service().onBind(new Intent(app, CymenexService.class)));
		}
		try {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			shown.add(c);
			screens.add(new Screen(Robolectric.buildActivity(c, intent).setup(), intent, caller, requestCode));
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private void startService(Intent intent) {
		String name = intent.getComponent() == null ? null : intent.getComponent().getClassName();
		if (CymenexService.class.getName().equals(name)) {
			service().onStartCommand(intent, 0, ++startId);
		} else if (name != null && name.startsWith("com.cymenex.")) {
			try {
				@SuppressWarnings("unchecked")
				Class<? extends Service> c = (Class<? extends Service>) Class.forName(name);
				Robolectric.buildService(c, intent).create().startCommand(0, ++startId);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	private static void sleep() {
		try {
			Thread.sleep(10);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
