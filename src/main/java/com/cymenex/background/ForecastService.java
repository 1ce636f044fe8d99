/*
 * Polls a weather service for the device's latest location on a private handler thread. Each poll
 * makes a current-conditions request and a two-day daily forecast request, folds both into a
 * ForecastState and pushes it to the watch manager. The constructor starts the thread and runs the
 * first poll at once. Each poll reschedules itself: 5 seconds later without a location, one hour
 * after success, five minutes after a failure. update() runs a poll now, and shutdown() quits the
 * thread so no further polls run.
 */
package com.cymenex.background;

import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;

import com.cymenex.models.ForecastUseCase;
import com.cymenex.pebble_app.PebbleManager;
import com.cymenex.pebble_app.WeatherUtils;
import com.cymenex.settings.AWUserSettings;
import com.cymenex.settings.AWUserSettingsTypes;
import com.cymenex.util.AWException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ForecastService {
	public static class ForecastState {
		public String currentWeatherIcon;
		public double currentTemperatureK;
		public String forecastSummary;
		public String forecastTime;
		public double forecastLowK;
		public double forecastHighK;
		
		/**
		 * Truncates toward zero rather than rounding, and reads the unit setting on every call so
		 * a changed setting applies to the stored state. Example: 300 K gives (int)26.85 = 26 in
		 * Celsius, or (int)80.33 = 80 otherwise; any unit other than Celsius is treated as
		 * Fahrenheit.
		 */
		private int convertTemperature(double kelvins) {
			AWUserSettingsTypes.WeatherUnit unit = AWUserSettings.getWeatherUnitSetting();
			
			if (unit == AWUserSettingsTypes.WeatherUnit.Celsius) {
				return (int)(kelvins - 273.15);
			}
			else {
				return (int)((kelvins - 273.15) * 1.8 + 32);
			}
		}
		
		public int currentTemperature() {
			return convertTemperature(currentTemperatureK);
		}
		
		public int forecastLow() {
			return convertTemperature(forecastLowK);
		}
		
		public int forecastHigh() {
			return convertTemperature(forecastHighK);
		}
	}
	
	/**
	 * Replaced only after both requests have parsed completely, so a half-filled state is never
	 * pushed.
	 */
	private ForecastState currentState;
	CymenexService cymenexService;
	HandlerThread handlerThread;
	Handler handler;
	
	public ForecastService(CymenexService svc) {
		cymenexService = svc;
		handlerThread = new HandlerThread("ForecastService");
		handlerThread.start();
		handler = new Handler(handlerThread.getLooper());
		handler.post(updateRunnable);
	}
	
	public void shutdown() {
		handlerThread.quit();
	}
	
	/**
	 * Blocking GET with a fresh client each time. The body is read in the charset named by the
	 * entity's content encoding, or UTF-8 when there is none, and parsed as one JSON object. The
	 * connection manager is shut down in finally, whether parsing succeeds or throws.
	 */
	private JSONObject get(String url) throws IOException, JSONException {
		HttpClient httpclient = new DefaultHttpClient();
		try {
			HttpGet httpget = new HttpGet(url);
			HttpResponse response = httpclient.execute(httpget);
			int status = response.getStatusLine().getStatusCode();
		   
			 // Only 2xx passes: 204 is accepted, while 301 or 404 throw IOException, which the
			 // poll treats as a silent failure.
			 if (HttpStatus.SC_OK > status || status >= HttpStatus.SC_MULTIPLE_CHOICES) {
				 throw new IOException(String.format("HTTP status %d", status));
			 }
			 HttpEntity entity = response.getEntity();
		 
			 Header contentEncoding = entity.getContentEncoding();
			 String encoding = contentEncoding == null ? HTTP.UTF_8 : contentEncoding.getValue();
		 
			 InputStream instream = entity.getContent();
		 
			 BufferedReader reader = new BufferedReader(new InputStreamReader(instream, encoding));
			 StringBuilder sb = new StringBuilder();
		 
			 for (String line; (line = reader.readLine()) != null;) {
				 sb.append(line).append("\n");
			 }
		 
			 return new JSONObject(sb.toString());
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
	}
	
	// Base address of the weather service; the system property cymenex.weather.endpoint points it elsewhere.
	private static String weatherEndpoint() {
		return System.getProperty("cymenex.weather.endpoint", "http://api.openweathermap.org");
	}
	
	/**
	 * Locale.US keeps a '.' decimal separator; under a comma locale %f would break the query. %f
	 * prints six decimals, so 51.5 becomes 51.500000.
	 */
	private String currentQuery(double lat, double lng) {
		return String.format(Locale.US, "%s/data/2.5/weather?lat=%f&lon=%f&mode=json&APPID=%s", weatherEndpoint(), lat, lng, "YOUR_OPENWEATHERMAP_APP_ID");
	}
	
	private String forecastQuery(double lat, double lng) {
		// cnt=2 returns only today and tomorrow, the two entries the hour check in run() indexes.
		return String.format(Locale.US, "%s/data/2.5/forecast/daily?lat=%f&lon=%f&mode=json&cnt=2&APPID=%s", weatherEndpoint(), lat, lng, "YOUR_OPENWEATHERMAP_APP_ID");
	}
	
	/**
	 * Retry after a network or parse failure: five minutes.
	 */
	public static final int FAILURE_DELAY_MILLIS = 1000 * 60 * 5;
	/**
	 * Next poll after success: one hour.
	 */
	public static final int SUCCESS_DELAY_MILLIS = 3600000;
	/**
	 * Retry while no location is known: five seconds.
	 */
	public static final int NOLOC_DELAY_MILLIS = 5000;
	private Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
        	Location location = cymenexService.getLocationManager().getMostRecentLocation();
        	
        	if (location == null) {
        		// We have no location to include in the request, so try again in a few seconds
        		// Hopefully we'll have a location by then
        		handler.postDelayed(updateRunnable, NOLOC_DELAY_MILLIS);
        	}
        	else {
        		// Stays false for any IOException or JSONException, which selects the five-minute
        		// retry below.
        		boolean success = false;
				try {
					double lat = location.getLatitude();
					double lng = location.getLongitude();
					
					ForecastState state = new ForecastState();
					
					String url = currentQuery(lat, lng);
					// The network call blocks, which is why polling runs on the handler thread
					// rather than the main thread.
					JSONObject result = get(url);
					
					JSONArray weather = result.getJSONArray("weather");
					// Only the first listed condition decides the icon.
					int weatherId = weather.getJSONObject(0).getInt("id");
					double temp = result.getJSONObject("main").getDouble("temp");
					
					state.currentTemperatureK = temp;
					state.currentWeatherIcon = WeatherUtils.iconNameFromOpenWeatherMapID(weatherId);
					
					url = forecastQuery(lat, lng);
					result = get(url);
					
					JSONObject forecastPeriod;
					
					// Hour in the device's default time zone. Before 17:00 the forecast uses index
					// 0 (today); from 17:00 it uses index 1. For example, 16:59 gives index 0 and
					// 17:00 gives index 1.
					int currentHourOfDay = (new DateTime()).hourOfDay().get();
					
					if (currentHourOfDay < 17) {
						state.forecastTime = "Today";
						forecastPeriod = result.getJSONArray("list").getJSONObject(0);
					}
					else {
						state.forecastTime = "Tomorrow";
						forecastPeriod = result.getJSONArray("list").getJSONObject(1);
					}
					
					state.forecastSummary = forecastPeriod.getJSONArray("weather").getJSONObject(0).getString("description");
					state.forecastHighK = forecastPeriod.getJSONObject("temp").getDouble("max");
					state.forecastLowK = forecastPeriod.getJSONObject("temp").getDouble("min");
					
					success = true;
					currentState = state;
					pushState();
				} catch (IOException e) {
					// Fail, no log necessary
				} catch (JSONException e) {
					AWException.log(e);
				}
				
				// Every run with a location ends here, so exactly one follow-up run is queued per
				// run.
				handler.postDelayed(updateRunnable, success ? SUCCESS_DELAY_MILLIS : FAILURE_DELAY_MILLIS);
        	}
        }
    };
    
    public void update() {
    	// Removing first keeps a single pending run; otherwise the old delayed run would remain
    	// and polling would double.
    	handler.removeCallbacks(updateRunnable);
    	handler.post(updateRunnable);
    }
	
	/**
	 * Does nothing before the first successful poll or when there is no watch manager; each call
	 * wraps the state in a new ForecastUseCase.
	 */
	public void pushState() {
		if (currentState != null) {
			PebbleManager manager = cymenexService.getPebbleManager();
			if (manager != null) {
				manager.updateForecast(new ForecastUseCase(currentState));
			}
		}
	}
}
