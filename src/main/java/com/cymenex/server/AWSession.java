/*
 * Requests a server session by posting a Google ID token and an email as JSON to the session path.
 * The typed result is then forwarded to the caller's plain handler.
 */
package com.cymenex.server;

import com.cymenex.AWHTTPClient;
import com.cymenex.util.AWException;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class AWSession {

    final private static String SESSION_API_PATH = "/session";

	public static void getSession(String googleIdToken, String publicUserEmail, final AWRequestResponseHandler handler) {
		JSONObject requestParams = new JSONObject();

		try {
			requestParams.put("idToken", googleIdToken);
			requestParams.put("email", publicUserEmail);
		} catch (JSONException e) {
			// If building the body fails, no request is sent: the caller gets a failure with an
			// empty object, and the method returns.
			handler.onFailure(new JSONObject(), new Throwable("Error parsing JSON when trying to post to create session: " + e));
			AWException.log(e);

			return;
		}

        // The adapter drops the status code and headers and passes on only the body and the cause.
        AWHTTPClient.postJSON(SESSION_API_PATH, requestParams, new AWJSONObjectResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                handler.onSuccess(response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                handler.onFailure(errorResponse, throwable);
            }
        });
	}
}
