/*
 * Adapts the loopj JSON handler so subclasses implement only two callbacks: success with a
 * JSONArray and failure with a JSONObject. Every other callback is routed into one of these two,
 * and non-array data is wrapped under a key. Raw string bodies are parsed first and then sent on
 * by their parsed type, so a JSON object body ends up as a failure.
 */
package com.cymenex.server;

import com.cymenex.util.AWException;
import com.cymenex.util.AWLog;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An HttpResponseHandler that expects a JSONArray. A string response is wrapped in a JSONArray, while a JSONObject response is reported as a failure.
 */
public abstract class AWJSONArrayResponseHandler extends JsonHttpResponseHandler {

	@Override
	public abstract void onSuccess(int statusCode, Header[] headers, JSONArray response);

	@Override
	public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
		AWLog.e("Expected a JSONArray, got back a JSONObject");

		// The object body itself is passed on as errorResponse, so subclasses can still read what
		// the server sent.
		onFailure(statusCode, headers, new Throwable("Expected a JSONArray but got a JSONObject as response"), response);
	}

	@Override
	public abstract void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse);

	@Override
	public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
		JSONObject responseObject = new JSONObject();

		try {
			// putOpt skips a null value, so a failure that has no body arrives as an empty object
			// rather than null.
			responseObject.putOpt("response", errorResponse);
		} catch (JSONException e) {
			AWException.log(e);

			e.printStackTrace();
		}

		onFailure(statusCode, headers, throwable, responseObject);
	}

	@Override
	public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
		JSONObject responseObject = new JSONObject();

		try {
			// Wraps the raw text as {"responseString": text}; a null text leaves the object empty.
			responseObject.put("responseString", responseString);
		} catch (JSONException e) {
			AWException.log(e);
		}

		onFailure(statusCode, headers, throwable, responseObject);
	}

	@Override
	public void onSuccess(int statusCode, Header[] headers, String responseString) {
		// loopj 1.4.4 hands every body here unparsed: JSON goes on to the parsed callbacks.
		try {
			// Any other result from parseResponse, or a parse error, falls through to the wrapping
			// below.
			Object json = parseResponse(responseString);
			if (json instanceof JSONObject) {
				onSuccess(statusCode, headers, (JSONObject) json);
				return;
			} else if (json instanceof JSONArray) {
				onSuccess(statusCode, headers, (JSONArray) json);
				return;
			}
		} catch (JSONException e) {
			AWException.log(e);
		}

		AWLog.e("Expected a JSONArray, got back a response string");

		// A non-JSON body such as OK becomes [{"responseString":"OK"}] and is delivered as a
		// success, not a failure.
		JSONArray responseArray = new JSONArray();
		JSONObject responseObject = new JSONObject();

		try {
			responseObject.put("responseString", responseString);
			responseArray.put(responseObject);
		} catch (JSONException e) {
			AWException.log(e);
		}

		onSuccess(statusCode, headers, responseArray);
	}
}
