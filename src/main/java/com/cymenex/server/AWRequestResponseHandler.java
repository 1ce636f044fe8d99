/*
 * A callback pair that reduces an HTTP result to a JSON body and, on failure, a cause.
 */
package com.cymenex.server;

import org.json.JSONObject;

public interface AWRequestResponseHandler {
	void onSuccess(JSONObject response);
	void onFailure(JSONObject errorResponse, Throwable throwable);
}
