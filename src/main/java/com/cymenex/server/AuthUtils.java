/*
 * Helpers for Google sign-in against the app's server. They list the device's Google accounts,
 * build scope strings for requesting Google tokens, post an auth code and email to the server,
 * sign out or revoke through DELETE calls, and fetch the user's Google+ profile. Server calls go
 * through AWHTTPClient with an AWJSONObjectResponseHandler. Its status-and-headers callbacks are
 * narrowed to AuthCallback or AWRequestResponseHandler, so callers see only the JSON body and any
 * error. No state is kept between calls.
 */
package com.cymenex.server;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Context;
import android.view.ContextThemeWrapper;

import com.cymenex.AWHTTPClient;
import com.cymenex.util.AWException;
import com.cymenex.util.AWLog;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.json.JSONException;
import org.json.JSONObject;

public class AuthUtils {

    /**
     * Space-separated list of the same three scopes held singly in SCOPE_PLUS_LOGIN,
     * SCOPE_CALENDAR and SCOPE_GMAIL; the compound scope strings below append it after their own
     * prefixes.
     */
    public static final String OAUTH_SCOPES = "https://www.googleapis.com/auth/plus.login https://www.googleapis.com/auth/calendar.readonly https://mail.google.com/";
	/**
	 * Built by concatenation, so the whole scope list follows the final "api_scope:" separator
	 * after the server client id.
	 */
	public static final String OAUTH_SCOPE_SERVER_AND_OFFLINE = 
            "oauth2:server:client_id:YOUR_CLIENT_ID.apps.googleusercontent.com:api_scope:" +
            OAUTH_SCOPES;
    
	/**
	 * Same scope list behind a bare "oauth2:" prefix, with no server client id, so a token
	 * requested with it is issued to the app itself.
	 */
	public static final String OAUTH_SCOPE_CHECK_TOKEN = "oauth2:" + OAUTH_SCOPES;
	
	public static final String OAUTH_SCOPE_AUDIENCE =
			"audience:server:client_id:YOUR_CLIENT_ID.apps.googleusercontent.com";
	
	// endpoints
	public static final String AUTH_PATH = "/auth";
	/**
	 * Both sign-out paths are sent as DELETE requests through deleteAtPath and differ only in this
	 * path.
	 */
	public static final String SIGN_OUT_PATH = "/sign_out";
	public static final String REVOKE_PATH = "/sign_out_and_revoke";
			
	public static final String SCOPE_PLUS_LOGIN = "https://www.googleapis.com/auth/plus.login";
	public static final String SCOPE_CALENDAR = "https://www.googleapis.com/auth/calendar.readonly";
	public static final String SCOPE_GMAIL = "https://mail.google.com/";
	
    public static final String SPACE = " ";

    public static final int REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_ERROR = 5005;
    
    
    /**
     * Shows an error message as an alert dialog.
     * @param ctx Context to show the dialog on
     * @param message Error message
     */
    public static void showLoginErrorMessage(Context ctx, String message) {
    	
        // The builder uses a Holo Light dialog theme wrapped around ctx instead of ctx's own
        // theme. ctx must be able to host a window, and the call must run on the main thread for
        // show() to succeed.
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(ctx, android.R.style.Theme_Holo_Light_Dialog));
        builder.setTitle("Error");
        builder.setMessage(message);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Get all the account names on the device of type GOOGLE
     */
    public static String[] getGoogleAccountNames(Context ctx) {

        Account[] accounts = getGoogleAccounts(ctx);
        // Names keep the order of getGoogleAccounts; with no Google accounts on the device both
        // arrays are empty.
        String[] accountNames = new String[accounts.length];
        
        for (int i = 0; i < accountNames.length; i++) {
            accountNames[i] = accounts[i].name;
        }

        return accountNames;
    }

    /**
     * Get all Google accounts on the device
     */
    public static Account[] getGoogleAccounts(Context ctx) {
        // "com.google" is the account type AccountManager uses for Google accounts; an empty array
        // comes back when none are present.
        return AccountManager.get(ctx).getAccountsByType("com.google");
    }

    /**
     * Callback for sendRefreshTokenToServer. The isNewUser flag is true only when the server
     * answered 201 Created.
     */
    public interface AuthCallback {

		public void onSuccess(boolean isNewUser, JSONObject response);
		

		/**
		 * errorResponse is null when the request body could not be built; throwable then carries
		 * the JSONException.
		 */
		public void onFailure(JSONObject errorResponse, Throwable throwable);
    	
    }
    
    /**
     * Sends the refresh token and account email to the server's auth endpoint.
     */
    public static void sendRefreshTokenToServer(String code, String email, final AuthCallback handler) {
        AWLog.d("Sending refresh token to server");
        
        // The body is {"code": code, "email": email}. On a JSON encoding error, onFailure gets a
        // null body and the method returns before any request is sent.
        JSONObject params = new JSONObject();
        try {
			params.put("code", code);
			params.put("email", email);
		} catch (JSONException e) {
	        AWException.log(e);
	        AWLog.d("Error encoding refresh token to JSON: " + e);
			handler.onFailure(null, e);
			return;
		}
        
        AWHTTPClient.postJSON(AUTH_PATH, params, new AWJSONObjectResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				// isNewUser comes from the status code alone: a success with 200 reports false,
				// and only 201 reports true.
				handler.onSuccess(statusCode == HttpStatus.SC_CREATED, response);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				handler.onFailure(errorResponse, throwable);
			}

		});

    }
    
	public static void signOut(final AWRequestResponseHandler responseHandler) {
		deleteAtPath(SIGN_OUT_PATH, responseHandler);
	}
	
	public static void revokeAccess(final AWRequestResponseHandler responseHandler) {
		deleteAtPath(REVOKE_PATH, responseHandler);
		}
    
    /**
     * Adapts the JSON handler to AWRequestResponseHandler and drops the status code and headers,
     * so callers of signOut and revokeAccess cannot tell success statuses apart. No request body
     * is sent.
     */
    private static void deleteAtPath(String path, final AWRequestResponseHandler responseHandler) {
        AWHTTPClient.deleteJSON(path,  new AWJSONObjectResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            	responseHandler.onSuccess(response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                    Throwable throwable, JSONObject errorResponse) {
            	responseHandler.onFailure(errorResponse, throwable);
            }
        });
	}

	/**
	 * Get name of G+ account
	 * 
	 * @param accessToken
	 */
	public static void getGoogleAccountInfo(final String accessToken, final AWRequestResponseHandler handler) {
	    // A fresh AsyncHttpClient is built per call instead of using AWHTTPClient, so the headers
	    // set here apply only to this request.
	    AsyncHttpClient client = new AsyncHttpClient();
	    client.addHeader("Content-Type", "application/json");
	    client.addHeader("Accept", "application/json");
	    
	    // The base can be overridden through the cymenex.googleapis system property. It must end
	    // with a slash because the path is appended directly: a base of "host/api/" yields
	    // "host/api/plus/v1/people/me".
	    String url = System.getProperty("cymenex.googleapis", "https://www.googleapis.com/") + "plus/v1/people/me";
	    
	    RequestParams requestParams = new RequestParams();
	    // For a GET, the loopj client puts these params in the query string, so the token travels
	    // in the URL as access_token.
	    requestParams.put("access_token", accessToken);
	    
	    AWLog.d("Getting G+ account name");
	    
	    client.get(url, requestParams, new AWJSONObjectResponseHandler() {

	        @Override
	        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
	        	handler.onSuccess(response);
	        }

	        @Override
	        public void onFailure(int statusCode, Header[] headers,
	                Throwable throwable, JSONObject errorResponse) {
	        	handler.onFailure(errorResponse, throwable);
	        }
	    });
	}

}
