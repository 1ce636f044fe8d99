/*
 * Builds a watchface card with two text lines, the current temperature and a forecast summary. It
 * also supplies the card's weather icon and temperature text. Selecting the card fetches the
 * user's forecast and pushes a ForecastController built from the returned array.
 */
package com.cymenex.pebble_app;

import android.content.Context;

import com.cymenex.AWHTTPClient;
import com.cymenex.UIStructs.Color;
import com.cymenex.UIStructs.ControllerStack;
import com.cymenex.UIStructs.Rect;
import com.cymenex.UIStructs.TextLayer;
import com.cymenex.models.ForecastData;
import com.cymenex.models.ForecastUseCase;
import com.cymenex.pebble.ColorScheme;
import com.cymenex.server.AWJSONArrayResponseHandler;
import com.cymenex.util.AWLog;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class ForecastCard extends Card {

	ForecastUseCase forecastUseCase;

	public ForecastCard(ColorScheme colorScheme, ForecastUseCase fuc, Watchface watchface) {
		super(colorScheme, watchface);

		this.forecastUseCase = fuc;

		String tempText = "Currently " + fuc.currentTemperature + "°";
		// A width of 144 - 10 = 134 starting at x 5 leaves a 5-pixel margin on each side of the
		// 144-wide area these layouts assume.
		TextLayer currentTempLayer = new TextLayer(new Rect(5, 0, 144 - 10, 30),
				   TextLayer.Font.GOTHIC_14, tempText);

		colorScheme.apply(currentTempLayer);

		String forecastSummary = fuc.forecastTime + " " +
		   fuc.forecastLow + "°-" + fuc.forecastHigh + "°, " + fuc.forecastSummary;
		TextLayer.Font forecastFont;
		// Summaries over 50 characters switch to the smaller 14-point font. For example, a
		// 60-character summary gets GOTHIC_14_BOLD and a 40-character one gets GOTHIC_18_BOLD.
		if(forecastSummary.length() > 50) {
			forecastFont = TextLayer.Font.GOTHIC_14_BOLD;
		} else {
			forecastFont = TextLayer.Font.GOTHIC_18_BOLD;
		}

		// This starts at y 15, inside the 30-pixel box of the temperature line, so the summary
		// sits just below the temperature text.
		TextLayer forecastSummaryLayer = new TextLayer(new Rect(5, 15, 144 - 10, 64),
				   forecastFont, forecastSummary);

		colorScheme.apply(forecastSummaryLayer);

		addChild(currentTempLayer);
		addChild(forecastSummaryLayer);
	}

	@Override
	public String getIconUri() {
		// When the current weather icon has no known file name, the card falls back to the sun
		// icon.
		String forecastIcon = WeatherUtils.getForecastIconFileName(forecastUseCase.currentWeatherIcon);
		if(forecastIcon == null) {
			forecastIcon = "home-weather-sun.png";
		}
		return forecastIcon;
	}

	@Override
	public String getWatchfaceIconText() {
		return forecastUseCase.currentTemperature + "°";
	}

	@Override
	public void onSelected(final Context c) {
		String url = "/user/forecast";
		// The controller is pushed only on success. Failures are only logged, so selecting the
		// card then shows nothing new.
		AWHTTPClient.getJSON(url, null, new AWJSONArrayResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
				ForecastController forecastController = new ForecastController(c, new ColorScheme(Color.WHITE), new ForecastData(response));
				ControllerStack.pushController(c, forecastController, true);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				AWLog.e("Forecast request failed with status " + statusCode);
			}

		});
	}
}
