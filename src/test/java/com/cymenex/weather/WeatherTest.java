package com.cymenex.weather;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.cymenex.AppHarness;
import com.cymenex.standin.WatchRunner;

import org.joda.time.DateTimeUtils;
import org.joda.time.LocalDate;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J18: ForecastService reads the weather at the last known location and the watch face shows it
 * in the user's unit; selecting the card lists the days of GET /user/forecast.
 */
@RunWith(RobolectricTestRunner.class)
public class WeatherTest {
	private AppHarness h;

	@After
	public void stop() {
		DateTimeUtils.setCurrentMillisSystem();
		h.stop();
	}

	/** A device that knows where it is and a weather service with readings for today and tomorrow. */
	static void setUpWeather(AppHarness h) throws Exception {
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(51.5);
		here.setLongitude(-0.12);
		here.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) h.app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		h.server.setCurrentWeather(294.0, 800, "clear sky");
		h.server.addDailyWeather(285.0, 297.0, 500, "light rain");
		h.server.addDailyWeather(280.0, 290.0, 800, "sky is clear");
	}

	@Test
	public void weatherCardShowsTodayAndSelectListsDays() throws Exception {
		DateTimeUtils.setCurrentMillisFixed(new LocalDate().toDateTimeAtStartOfDay().plusHours(10).getMillis());
		h = AppHarness.start();
		setUpWeather(h);
		h.launchSignedIn(AppHarness.EMAIL);
		h.until(() -> h.watch.texts().contains("Currently 69°"));

		// Fahrenheit, the unit a new account has; the forecast of the morning is today's.
		assertTrue(h.watch.describe(), h.watch.texts().contains("Today 53°-74°, light rain"));
		String query = h.server.requests("GET /data/2.5/weather").get(0);
		assertTrue(query, query.startsWith("lat=51.500000&lon=-0.120000"));

		h.watch.selectPage(0);
		h.until(() -> h.server.requests("GET /user/forecast").size() == 1);
		String today = new LocalDate().dayOfWeek().getAsShortText(Locale.US);
		h.until(() -> h.watch.texts().contains(today));
		WatchRunner.settle(h.watch);
		assertTrue(h.watch.describe(), h.watch.texts().contains(today));
		assertTrue(h.watch.describe(), h.watch.texts().contains("75°"));
		assertTrue(h.watch.describe(), h.watch.texts().contains("62°"));
	}
}
