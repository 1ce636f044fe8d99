/*
 * Builds a window with a scrolling list of daily forecasts. Each row shows an inverted weather
 * icon, the day name and the high temperature. The constructor builds the window at once, so the
 * forecast data and color scheme fields must be set before createWindow runs.
 */
package com.cymenex.pebble_app;

import android.content.Context;

import com.cymenex.UIStructs.Controller;
import com.cymenex.UIStructs.ImageLayer;
import com.cymenex.UIStructs.Layer;
import com.cymenex.UIStructs.Rect;
import com.cymenex.UIStructs.ScrollLayer;
import com.cymenex.UIStructs.TextLayer;
import com.cymenex.UIStructs.Window;
import com.cymenex.models.DayForecast;
import com.cymenex.models.ForecastData;
import com.cymenex.pebble.ColorScheme;

public class ForecastController extends Controller{

	ForecastData forecastData;
	ColorScheme colorScheme;

	public ForecastController(Context c, ColorScheme colorScheme, ForecastData data) {
		forecastData = data;
		this.colorScheme = colorScheme;
		createWindow();
	}

	private Layer createRow(int day) {
		final int FORECAST_PAGE_HEIGHT = 40;

		// The day index must be within the daily forecast list. createWindow passes each index
		// from 0 to size - 1.
		DayForecast forecast = forecastData.getDailyForecasts().get(day);

		// Only the final row omits the bottom divider.
		boolean lastDay = day == forecastData.getDailyForecasts().size() - 1;

		//set up the row layer
		Rect rowRect = new Rect(0, FORECAST_PAGE_HEIGHT * day, 144, FORECAST_PAGE_HEIGHT);
		// The rectangle above puts row n at y = 40 * n, so day 2 starts at y 80 and rows stack
		// without gaps in the scroll layer.
		Layer rowLayer = new Layer(rowRect);
		int padding = 5;

		//icon
		Rect iconRect = new Rect(119, 10, 0, 0);
		String iconUrl = WeatherUtils.getForecastIconFileNameInverted(forecast.icon);
		ImageLayer iconLayer = new ImageLayer(iconRect, iconUrl);

		//day names
		Rect dayRect = new Rect(5, 7, 72, 25);
		TextLayer dayLayer = new TextLayer(dayRect,
				   TextLayer.Font.GOTHIC_18_BOLD, forecast.day);

		//degree summary
		int degreeW = 72;
		// x = 144 - 10 - 72 - 20 = 42, so the right-aligned temperature spans 42 to 114 and ends
		// just left of the icon at x 119.
		Rect degreeRect = new Rect(144 - padding * 2 - degreeW - 20, 7, degreeW, 25);
		TextLayer degreeLayer = new TextLayer(degreeRect,
				   TextLayer.Font.GOTHIC_18, forecast.high + "°");
		degreeLayer.setTextAlignment(TextLayer.TextAlignment.RIGHT);

		colorScheme.apply(rowLayer);
		colorScheme.apply(iconLayer);
		colorScheme.apply(dayLayer);
		colorScheme.apply(degreeLayer);

		rowLayer.addChild(iconLayer);
		rowLayer.addChild(dayLayer);
		rowLayer.addChild(degreeLayer);


		if (!lastDay) {
			// The 2-pixel divider at y 38 fills the last two pixels of the 40-pixel row.
			Rect dividerRect = new Rect(0, 38, 144, 2);
			Layer divider = new Layer(dividerRect);
			divider.setInverted(true);
			rowLayer.addChild(divider);
		}

		return rowLayer;
	}

	public void createWindow() {
		Window win = new Window();
		colorScheme.applyToBackground(win);
		win.setFullscreen(false);


		//create the scroll layer
		ScrollLayer scrollLayer = new ScrollLayer(Rect.getScreenRectWithBar());

		//add the pages to the scroll layer
		for (int page = 0; page < forecastData.getDailyForecasts().size(); page++) {
			// Each row is sized from its own index, so adding rows in order fills the scroll layer
			// from top to bottom.
			scrollLayer.addChild(createRow(page));
		}

		win.addLayer(scrollLayer);

		setWindow(win);
	}

}
