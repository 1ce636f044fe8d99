/*
 * Sends a DELETE to the server's user SMS path with no caller callback. Success or failure is only
 * written to the debug log, so callers cannot learn the outcome.
 */
package com.cymenex.server;

import com.cymenex.AWHTTPClient;
import com.cymenex.util.AWLog;

import org.apache.http.Header;
import org.json.JSONObject;

public class ServerHelper {

	private static final String SMS_PATH = "/user/sms";

	public static void sendClearSMSToServer() {

    	AWHTTPClient.deleteJSON(SMS_PATH, new AWJSONObjectResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {

				AWLog.d("Sent clear SMS request successfully");
				
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {

				AWLog.d("failed to send clear SMS request");
				
			}
		});
	}
}
