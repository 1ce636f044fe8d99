/*
 * Forwards HTTP requests issued from JavaScript to the app server. sendServerRequestFromJavaScript
 * picks an AWHTTPClient call from the method name. Successful JSON object or array bodies are
 * wrapped by formatJSResponse with the status code and request id, so the script can match replies
 * to requests. Failures pass the raw error body through unwrapped.
 */
package com.cymenex.server;

import com.cymenex.AWHTTPClient;
import com.cymenex.util.AWException;
import com.cymenex.util.AWLog;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JavaScriptRequestHelper {

    // wrap response for service/core Javascript API
    private static JSONObject formatJSResponse(Object responseBody, int statusCode, String requestID) {
        JSONObject resultJSON = new JSONObject();
        try {
            try {
                resultJSON.putOpt("statusCode", statusCode);
                resultJSON.putOpt("body", responseBody);
                resultJSON.putOpt("requestId", requestID);
            } catch (JSONException e) {
                AWLog.e("Error forming JSON response for Javascript service");
                AWException.log(e);
            }
        } catch (Throwable e) {
        }
        return resultJSON;
    }


    public static void sendServerRequestFromJavaScript(
            final String requestID,
            String method,
            final String apiPath,
            JSONObject jsParams, 
            final AWRequestResponseHandler handler) {
        AWLog.d("Making HTTP request from JS to endpoint: " + apiPath + " with params: " + jsParams);

        // Both onSuccess overloads are overridden so array and object bodies are wrapped alike;
        // the failure path gets no requestId.
        AWJSONObjectResponseHandler responseHandler = new AWJSONObjectResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                handler.onSuccess(formatJSResponse(response, statusCode, requestID));
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                handler.onSuccess(formatJSResponse(response, statusCode, requestID));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                    Throwable throwable, JSONObject errorResponse) {
                handler.onFailure(errorResponse, throwable);
            }
        };

        // The method is matched ignoring case. Any name other than GET, PUT, POST or DELETE sends
        // nothing, and no handler callback fires.
        if (method.equalsIgnoreCase("GET")) {
            AWHTTPClient.getJSON(apiPath, null, // JS params are not passed along for GET requests
                    responseHandler
            );
        } else if (method.equalsIgnoreCase("PUT")) {
            AWHTTPClient.putJSON(apiPath, jsParams, responseHandler);
        } else if (method.equalsIgnoreCase("POST")) {
            AWHTTPClient.postJSON(apiPath, jsParams, responseHandler);
        } else if (method.equalsIgnoreCase("DELETE")) {
            // DELETE, like GET, sends no body, so jsParams are dropped here as well.
            AWHTTPClient.deleteJSON(apiPath, responseHandler);
        }
    }

}
