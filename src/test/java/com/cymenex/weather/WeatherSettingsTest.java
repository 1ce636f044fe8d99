/*
 * Checks that picking Celsius on the weather screen changes the held unit, uploads mode C and
 * redraws the watch card. The clock is fixed at 18:00, so the card shows tomorrow's forecast.
 * Location and readings come from WeatherTest.setUpWeather.
 */
package com.cymenex.weather;

import com.cymenex.AppHarness;
import com.cymenex.android.R;
import com.cymenex.settings.AWUserSettings;
import com.cymenex.settings.AWUserSettingsTypes;

import org.joda.time.DateTimeUtils;
import org.joda.time.LocalDate;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * J8: the unit chosen on the weather settings screen is saved, uploaded and shown by the weather
 * card. In the evening the card forecasts tomorrow.
 */
@RunWith(RobolectricTestRunner.class)
public class WeatherSettingsTest {
	private AppHarness h;

	@After
	public void stop() {
		DateTimeUtils.setCurrentMillisSystem();
		h.stop();
	}

	@Test
	public void celsiusChosenOnScreenReachesServerAndCard() throws Exception {
		// Joda time is fixed to 18:00 today; stop restores the system clock.
		DateTimeUtils.setCurrentMillisFixed(new LocalDate().toDateTimeAtStartOfDay().plusHours(18).getMillis());
		h = AppHarness.start();
		WeatherTest.setUpWeather(h);
		h.launchSignedIn(AppHarness.EMAIL);
		// 294 K is 69.5 °F, shown as 69°; tomorrow's 280 K to 290 K gives 44° to 62°.
		h.until(() -> AWUserSettings.settingsReceived && h.watch.texts().contains("Currently 69°"));
		assertTrue(h.watch.describe(), h.watch.texts().contains("Tomorrow 44°-62°, sky is clear"));

		h.click(R.id.btn_weather);
		assertTrue(h.texts().toString(), h.texts().containsAll(Arrays.asList("Weather", "TEMPERATURE UNIT", "Celsius (°C)", "Fahrenheit (°F)")));
		h.clickText("Celsius (°C)");
		// A single PUT, since only the unit changed.
		h.until(() -> h.server.requests("PUT /user/settings").size() == 1);

		assertEquals(AWUserSettingsTypes.WeatherUnit.Celsius, AWUserSettings.getWeatherUnitSetting());
		assertEquals("C", h.server.snapshot(AppHarness.EMAIL).getJSONObject("settings").getJSONObject("temperature").getString("mode"));
		// The same 294 K is 20.85 °C, shown as 20°; tomorrow becomes 6° to 16°.
		h.until(() -> h.watch.texts().contains("Currently 20°"));
		assertTrue(h.watch.describe(), h.watch.texts().contains("Tomorrow 6°-16°, sky is clear"));
	}
}
