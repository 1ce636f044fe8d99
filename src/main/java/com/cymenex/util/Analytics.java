package com.cymenex.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.amazon.insights.ABTestClient;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.Map;

/**
 * The app's analytics: events, super properties sent along with every event, the user's persistent
 * properties and the A/B test client. Everything goes to the log. Every call is safe before
 * initialize and none throws.
 */
public class Analytics {
	private static final String PREFS_NAME = "Cymenex_Analytics";

	private static JSONObject superProperties = new JSONObject();
	private static JSONObject persistentProperties = new JSONObject();
	private static String distinctId = null;
	private static ABTestClient abTestClient = null;

	/**
	 * Registers the counters kept by incrementSuperProperty as super properties again.
	 */
	public static synchronized void initialize(Context c) {
		getABTestClient();
		for (Map.Entry<String, ?> counter : c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getAll().entrySet()) {
			put(superProperties, counter.getKey(), counter.getValue());
		}
		AWLog.v("Analytics: initialized");
	}

	public static synchronized void shutdown() {
		abTestClient = null;
		AWLog.v("Analytics: shut down");
	}

	/**
	 * Events are logged as they are tracked, so nothing is left to send.
	 */
	public static void flush() {
	}

	public static synchronized void trackEvent(String name, JSONObject properties) {
		JSONObject event = new JSONObject();
		merge(event, superProperties, false);
		merge(event, properties, false);
		if (distinctId != null) {
			put(event, "distinct_id", distinctId);
		}
		AWLog.d("Analytics: " + name + " " + event);
	}

	public static void trackEventWithPrefix(String prefix, String name, JSONObject properties) {
		trackEvent(prefix + " " + name, properties);
	}

	public static void trackPebbleEvent(String name, JSONObject properties) {
		trackEventWithPrefix("Pebble:", name, properties);
	}

	public static synchronized void setSuperProperties(JSONObject properties) {
		merge(superProperties, properties, false);
	}

	public static synchronized void setSuperPropertiesOnce(JSONObject properties) {
		merge(superProperties, properties, true);
	}

	/**
	 * Adds to a counter kept across runs and sends the new count with every event.
	 */
	public static synchronized void incrementSuperProperty(Context c, String name, int by) {
		SharedPreferences prefs = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		int count = prefs.getInt(name, 0) + by;
		prefs.edit().putInt(name, count).apply();
		put(superProperties, name, count);
	}

	public static synchronized void setPersistentProperty(String name, Object value) {
		put(persistentProperties, name, value);
		AWLog.v("Analytics: user " + name + " = " + value);
	}

	public static synchronized void setPersistentPropertyOnce(String name, Object value) {
		if (!persistentProperties.has(name)) {
			setPersistentProperty(name, value);
		}
	}

	public static synchronized void setPersistentProperties(JSONObject properties) {
		merge(persistentProperties, properties, false);
		AWLog.v("Analytics: user " + properties);
	}

	public static synchronized void incrementPersistentProperty(String name, double by) {
		setPersistentProperty(name, persistentProperties.optDouble(name, 0) + by);
	}

	public static synchronized void identifyUser(String id) {
		distinctId = id;
		AWLog.v("Analytics: identified as " + id);
	}

	public static synchronized void addUserAlias(String alias) {
		AWLog.v("Analytics: alias " + alias + " for " + distinctId);
	}

	public static void initPushHandling() {
		AWLog.v("Analytics: push handling started");
	}

	/**
	 * No in-app notification or survey is ever waiting, so nothing is shown.
	 */
	public static void showNotificationIfAvailable(Activity activity) {
	}

	public static void showSurveyIfAvailable(Activity activity) {
	}

	public static synchronized ABTestClient getABTestClient() {
		if (abTestClient == null) {
			abTestClient = new ABTestClient();
		}
		return abTestClient;
	}

	public static void recordABTestEvent(String name) {
		AWLog.d("Analytics: A/B event " + name);
	}

	/**
	 * A/B events are logged as they are recorded, so nothing is left to send.
	 */
	public static void flushABTests() {
	}

	private static void merge(JSONObject into, JSONObject from, boolean once) {
		if (from == null) {
			return;
		}
		Iterator<String> keys = from.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			if (!once || !into.has(key)) {
				put(into, key, from.opt(key));
			}
		}
	}

	private static void put(JSONObject into, String key, Object value) {
		try {
			into.put(key, value);
		} catch (JSONException e) {
			AWException.log(e);
		}
	}
}
