package com.cymenex.config;

import android.content.Context;
import android.net.Uri;

import com.cymenex.AWURLBuilder;
import com.cymenex.pebble.PebbleIO;

/**
 * Where the app finds its server and its watch app's store page. The system property
 * "cymenex.server" points the app at another server (e.g. http://127.0.0.1:8080/), and
 * "cymenex.server.sync" sets a custom URL for the use case sync.
 */
public class AWConfig {
	public static final String SERVER_PROPERTY = "cymenex.server";
	public static final String SYNC_URL_PROPERTY = "cymenex.server.sync";
	private static final String DEFAULT_SERVER_ENDPOINT = "https://api.service.example/";

	public AWConfig(Context context) {
	}

	public String getServerEndpoint() {
		return System.getProperty(SERVER_PROPERTY, DEFAULT_SERVER_ENDPOINT);
	}

	public boolean hasCustomSyncURL() {
		String url = System.getProperty(SYNC_URL_PROPERTY);
		return url != null && !url.isEmpty();
	}

	/**
	 * The custom sync URL when one is set, else the server's "/sync".
	 */
	public String getServerSyncURL() {
		if (hasCustomSyncURL()) {
			return System.getProperty(SYNC_URL_PROPERTY);
		}
		return new AWURLBuilder(getServerEndpoint()).appendPathComponent("/sync").build();
	}

	/**
	 * The watch app's page in the Pebble app store, opened by the Pebble phone app.
	 */
	public Uri getPebbleAppURI() {
		return Uri.parse("pebble://appstore/" + PebbleIO.APP_UUID);
	}
}
