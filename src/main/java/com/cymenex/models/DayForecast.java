package com.cymenex.models;

import org.json.JSONObject;

/**
 * One row of the forecast list: the day's label, its icon name (a WeatherUtils icon key such as
 * "clear-day") and its high, already in the user's unit as the server sends it.
 */
public class DayForecast {
    public String icon;
    public String day;
    public int high;

    public DayForecast(JSONObject json) {
        icon = json.optString("icon");
        day = json.optString("day");
        high = json.optInt("high");
    }
}
