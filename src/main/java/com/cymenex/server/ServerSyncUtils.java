/*
 * Pulls synced content from the server and hands it to the background service. syncUseCases
 * fetches the sync document as plain text and passes the body unparsed to handleWatchEvent.
 * handleWatchEvent queues it as a WatchContentEvent on the service's event chain. A failed fetch
 * is logged and reported to analytics.
 */
package com.cymenex.server;

import com.cymenex.AWHTTPClient;
import com.cymenex.background.CymenexService;
import com.cymenex.background.WatchContentEvent;
import com.cymenex.config.AWConfig;
import com.cymenex.pebble_app.PebbleManager;
import com.cymenex.util.AWException;
import com.cymenex.util.AWLog;
import com.cymenex.util.Analytics;
import com.loopj.android.http.TextHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerSyncUtils {

	/**
	 * Syncs use cases with server
	 * @param cymenexService 
	 */
	public static void syncUseCases(final CymenexService cymenexService) {
		// A custom sync URL in the config replaces the default "/sync" path outright rather than
		// being combined with it.
		final AWConfig awConfig = new AWConfig(cymenexService);
		
		String path = "/sync";
		
		if (awConfig.hasCustomSyncURL()) {
			path = awConfig.getServerSyncURL();
			AWLog.d("Getting sync from custom URL: " + path);
		} else {
			AWLog.v("Getting " + path);
		}
		
		// A text handler is used because the body is forwarded as a raw string, not parsed here.
		AWHTTPClient.get(path, null, new TextHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					String responseString) {

				ServerSyncUtils.handleWatchEvent(cymenexService, responseString, PebbleManager.Source.SERVER_SYNC);
				
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers,
					String errorResponse, Throwable throwable) {
				AWLog.e("Failed to sync");

			    // The analytics event records whether the auth manager reports a server
			    // connection. Any exception while building or sending it is logged and swallowed,
			    // so the failure callback always completes.
			    try {
	                JSONObject eventProperties = new JSONObject();
			        eventProperties.put("authenticated", cymenexService.getAuthManager().isConnectedToServer());
			        Analytics.trackEvent("Failed to sync", eventProperties);
	            } catch (Exception e) {
	                AWException.log(e);
	            }
			}
		});
	}

	private static String getRequiredScriptsEtag(String responseString) {
		
		String javascriptServicesETag = "";
		
		try {
			JSONObject json = new JSONObject(responseString);
			
			javascriptServicesETag = json.getString("scriptsEtag");
			
		} catch (JSONException e) {
			AWException.log(e);
		}
		
		return javascriptServicesETag;
	}

	public static void handleWatchEvent(CymenexService cymenexService, String responseString, PebbleManager.Source source) {

	    // Only queues the content. The source travels with it, for example SERVER_SYNC when called
	    // from syncUseCases, so the event chain can tell where it came from.
	    cymenexService.queueEventChain(new WatchContentEvent(responseString, source));
	}
}
