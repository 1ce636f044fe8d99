/*
 * Mirrors the array handler for endpoints that return a single JSON object, so subclasses
 * implement only object success and object failure. Array responses become failures, and each
 * failure variant is packed into a JSONObject. String bodies are parsed and routed by type, and
 * non-JSON text is wrapped and delivered as a successful object.
 */
package com.cymenex.server;

import com.cymenex.util.AWException;
import com.cymenex.util.AWLog;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AWJSONObjectResponseHandler extends JsonHttpResponseHandler {
	@Override
	public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
        AWLog.e("Expected a JSONObject, got back a JSONArray. Response: " + response);
        // Only the log line keeps the array; the failure callback receives an empty object.
        onFailure(statusCode, headers, new Throwable("Expected a JSONObject, got back a JSONArray"), new JSONObject());
	}

	@Override
	public abstract void onSuccess(int statusCode, Header[] headers, JSONObject response);

	@Override
	public abstract void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse);

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
        JSONObject responseObject = new JSONObject();

        try {
            // putOpt skips a null errorResponse, which leaves an empty object.
            responseObject.putOpt("response", errorResponse);
        } catch (JSONException e) {
            AWException.log(e);
        }

        onFailure(statusCode, headers, throwable, responseObject);
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        JSONObject responseObject = new JSONObject();

        try {
            // The raw text goes under responseString so the single object failure callback can
            // still expose it.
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
            // A body that parses as an array is routed to the array callback above and so ends as
            // a failure.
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

        // Plain text such as OK reaches subclasses as a success with {"responseString":"OK"}.
        JSONObject responseObject = new JSONObject();

        try {
            responseObject.put("responseString", responseString);
        } catch (JSONException e) {
            AWException.log(e);
        }

        onSuccess(statusCode, headers, responseObject);
    }
}
