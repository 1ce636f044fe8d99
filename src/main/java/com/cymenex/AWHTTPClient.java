package com.cymenex;

import android.content.Context;

import com.cymenex.config.AWConfig;
import com.cymenex.server.AWJSONArrayResponseHandler;
import com.cymenex.server.AWJSONObjectResponseHandler;
import com.cymenex.util.AWException;
import com.cymenex.util.AWLog;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.apache.http.client.HttpResponseException;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static wrapper around one shared AsyncHttpClient. initialize(Context) must run before any
 * request; until then client and SERVER_ENDPOINT are null and every call throws
 * NullPointerException.
 */
public class AWHTTPClient {
    public static final String JSON_CONTENT_TYPE = "application/json";
    public static final Header[] JSON_HEADERS = {
        new BasicHeader("Content-Type", JSON_CONTENT_TYPE),
        new BasicHeader("Accept", JSON_CONTENT_TYPE)
    };
    private static String SERVER_ENDPOINT;
    private static AsyncHttpClient client;

    public static String getServerEndpoint() {
      return SERVER_ENDPOINT;
    }

    public static void initialize(Context ctx) {
        AWConfig config = new AWConfig(ctx);
        SERVER_ENDPOINT = config.getServerEndpoint();
        client = initializeClient();
        AWLog.d("AWHTTPClient initialized with endpoint: " + getServerEndpoint()+" syncURL: "+config.getServerSyncURL());
    }

    private static AsyncHttpClient initializeClient() {
        AsyncHttpClient client = new AsyncHttpClient();
        // Timeout is 10000 ms, i.e. 10 seconds.
        client.setTimeout(10000);
        return client;
    }
    private static String getAbsoluteUrl(String relativeURL) {
        if (!relativeURL.contains("http://") && !relativeURL.contains("https://")) {
            AWURLBuilder urlBuilder = new AWURLBuilder(SERVER_ENDPOINT);
            urlBuilder.appendPathComponent(relativeURL);
            relativeURL = urlBuilder.build();
        }
        return relativeURL;
    }

    /**
     * Returns null if UTF-8 is unsupported. Callers check for null and report the failure through
     * the handler instead of sending the request.
     */
    private static StringEntity getJSONString(JSONObject json) {
        StringEntity sEntity = null;
        try {
            sEntity = new StringEntity(json.toString(), "UTF-8");
            sEntity.setContentType(new BasicHeader("Content-Type", AWHTTPClient.JSON_CONTENT_TYPE));
        } catch (UnsupportedEncodingException e) {
            AWException.log(e);
        }
        return sEntity;
    }

    private static StringEntity getJSONString(JSONArray json) {
        StringEntity sEntity = null;
        try {
            sEntity = new StringEntity(json.toString(), "UTF-8");
            sEntity.setContentType(new BasicHeader("Content-Type", AWHTTPClient.JSON_CONTENT_TYPE));
        } catch (final UnsupportedEncodingException e) {
            AWException.log(e);
        }
        return sEntity;
    }

    /**
     * True only for an HttpResponseException with a status from 400 to 499. Any other Throwable,
     * such as a network error, gives false.
     */
    public static boolean isErrorCodeInFourHundreds(Throwable error) {
        boolean isFourHundred = false;
        if (error instanceof HttpResponseException) {
            HttpResponseException responseException = (HttpResponseException) error;
            int statusCode = responseException.getStatusCode();
            if (statusCode >= 400 && statusCode < 500) {
                isFourHundred = true;
            }
        }
        return isFourHundred;
    }

    public static void getJSON(String relativeURL, RequestParams params, AWJSONObjectResponseHandler responseHandler) {
        String absoluteURL = getAbsoluteUrl(relativeURL);
        // A null context means the request is not grouped under any Context for cancelRequests.
        client.get(null, absoluteURL, JSON_HEADERS, params, responseHandler);
    }

    public static void getJSON(String relativeURL, RequestParams params, AWJSONArrayResponseHandler responseHandler) {
        String absoluteURL = getAbsoluteUrl(relativeURL);
        client.get(null, absoluteURL, JSON_HEADERS, params, responseHandler);
    }

    public static void get(String relativeURL, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        String absoluteURL = getAbsoluteUrl(relativeURL);
        // Unlike getJSON, this sends no Accept or Content-Type headers.
        client.get(null, absoluteURL, null, params, responseHandler);
    }

    public static void getFile(String relativeURL, FileAsyncHttpResponseHandler responseHandler) {
        String absoluteURL = getAbsoluteUrl(relativeURL);
        // Sends no params and no extra headers.
        client.get(absoluteURL, responseHandler);
    }

    public static void postJSON(String relativeURL, JSONArray requestParamsArray, AWJSONObjectResponseHandler responseHandler) {
        String absoluteURL = getAbsoluteUrl(relativeURL);
        StringEntity sEntity = getJSONString(requestParamsArray);
        if (sEntity == null) {
            // Status 0 and null headers mark a local encoding failure. No request is sent, and the
            // handler runs on the caller's thread.
            responseHandler.onFailure(0, null,
                    new Throwable("JSON encoding error while trying to encode requestParamsArray"), new JSONObject());
        } else {
            client.post(null, absoluteURL, JSON_HEADERS, sEntity, JSON_CONTENT_TYPE, responseHandler);
        }
    }

    public static void putJSON(String relativeURL, JSONObject requestParams, AWJSONObjectResponseHandler responseHandler) {
        putJSONHelper(relativeURL, requestParams, responseHandler, false);
    }

    public static void putJSONSynchronous(String relativeURL, JSONObject requestParams, AWJSONObjectResponseHandler responseHandler) {
        putJSONHelper(relativeURL, requestParams, responseHandler, true);
    }

    private static void putJSONHelper(String relativeURL, JSONObject requestParams, AWJSONObjectResponseHandler responseHandler, boolean useSynchronous) {
        String absoluteURL = getAbsoluteUrl(relativeURL);
        StringEntity sEntity = getJSONString(requestParams);
        // This always sets the mode, so an asynchronous put resets a reused handler to false.
        responseHandler.setUseSynchronousMode(useSynchronous);
        if (sEntity == null) {
            responseHandler.onFailure(0, null,
                    new Throwable("JSON encoding error while trying to encode requestParams"), new JSONObject());
        } else {
            client.put(null, absoluteURL, JSON_HEADERS, sEntity, JSON_CONTENT_TYPE, responseHandler);
        }
    }

    public static void postJSON(String relativeURL, JSONObject requestParams, AWJSONObjectResponseHandler responseHandler) {
        postJSONHelper(relativeURL, requestParams, responseHandler, false);
    }

    public static void postJSONSynchronous(String relativeURL, JSONObject requestParams, AWJSONObjectResponseHandler responseHandler) {
        postJSONHelper(relativeURL, requestParams, responseHandler, true);
    }

    private static void postJSONHelper(String relativeURL, JSONObject requestParams, AWJSONObjectResponseHandler responseHandler, boolean useSynchronous) {
        String absoluteURL = getAbsoluteUrl(relativeURL);
        StringEntity sEntity = getJSONString(requestParams);
        // This always sets the mode, so an asynchronous post resets a reused handler to false.
        responseHandler.setUseSynchronousMode(useSynchronous);
        if (sEntity == null) {
            responseHandler.onFailure(0, null,
                    new Throwable("JSON encoding error while trying to encode requestParams"), new JSONObject());
        } else {
            client.post(null, absoluteURL, JSON_HEADERS, sEntity, JSON_CONTENT_TYPE, responseHandler);
        }
    }

    public static void deleteJSON(String relativeURL, AWJSONObjectResponseHandler responseHandler) {
        String absoluteURL = getAbsoluteUrl(relativeURL);
        client.delete(null, absoluteURL, JSON_HEADERS, responseHandler);
    }

}
