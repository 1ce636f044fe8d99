package com.cymenex.models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The days of GET /user/forecast, in the order the server sends them. Entries that are not
 * objects are skipped.
 */
public class ForecastData {
    List<DayForecast> dailyForecasts = new ArrayList<DayForecast>();

    public ForecastData(JSONArray days) {
        for (int i = 0; i < days.length(); i++) {
            JSONObject day = days.optJSONObject(i);
            if (day != null) {
                dailyForecasts.add(new DayForecast(day));
            }
        }
    }

    public List<DayForecast> getDailyForecasts() {
        return dailyForecasts;
    }
}
