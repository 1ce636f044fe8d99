package com.cymenex.models;

import android.content.Context;

import com.cymenex.background.ForecastService;
import com.cymenex.pebble.ColorScheme;
import com.cymenex.pebble_app.Card;
import com.cymenex.pebble_app.ForecastCard;
import com.cymenex.pebble_app.Watchface;

/**
 * Weather card content. Temperatures are converted to the user's unit when this is built, so
 * ForecastService.pushState builds a new one after a unit change.
 */
public class ForecastUseCase extends UseCase {
    public int currentTemperature;
    public String currentWeatherIcon;
    public String forecastTime;
    public int forecastLow;
    public int forecastHigh;
    public String forecastSummary;

    public ForecastUseCase(ForecastService.ForecastState state) {
        currentTemperature = state.currentTemperature();
        currentWeatherIcon = state.currentWeatherIcon;
        forecastTime = state.forecastTime;
        forecastLow = state.forecastLow();
        forecastHigh = state.forecastHigh();
        forecastSummary = state.forecastSummary;
    }

    @Override
    protected boolean cacheCard() {
        return false;
    }

    @Override
    protected Card createCard(Context ctx, ColorScheme colorScheme, Watchface watchface) {
        return new ForecastCard(colorScheme, this, watchface);
    }
}
