/*
 * Fetches a Google OAuth token for a device account and scope off the main thread and reports
 * through GoogleTokenRequestHandler. getToken starts an AsyncTask whose background step makes the
 * blocking GoogleAuthUtil call and invokes the handler directly. The handler therefore runs on the
 * AsyncTask worker thread, not the UI thread.
 */
package com.cymenex.server;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;

import java.io.IOException;

public class GoogleTokenRequest {

	public interface GoogleTokenRequestHandler {
		public void onSuccess(String token);
		/**
		 * isUserRecoverable is true only for a UserRecoverableAuthException that is not a Play
		 * Services availability error.
		 */
		public void onFailure(Exception e, boolean isUserRecoverable);
	}
	
	
	public void getToken(Context ctx, String accountName, String scope, GoogleTokenRequestHandler handler) {
		getGoogleTokenInBackground(ctx, accountName, scope, handler);
	}
    
    /**
     * Makes call to get Google token in background
     * 
     * @param ctx application context
     */
    private void getGoogleTokenInBackground(final Context ctx, final String accountName, final String scope, final GoogleTokenRequestHandler handler) {
                // onPostExecute is empty, so results leave only through the handler called inside
                // doInBackground; UI work in the handler must be posted to the main thread.
                AsyncTask<Void, Void, Void> getTokenTask = new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                    	
    					getGoogleTokenBlocking(ctx, accountName, scope, handler);
                    	
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                    }

                };
                
                getTokenTask.execute();
    }
 

    
    /**
     * Blocking call to retrieve token from Google
     */
	private void getGoogleTokenBlocking(Context ctx, String accountName, String scope, GoogleTokenRequestHandler handler) {
        try {
            String token = GoogleAuthUtil.getToken(ctx, accountName, scope);
            handler.onSuccess(token);
        } catch (GooglePlayServicesAvailabilityException playEx) {
          handler.onFailure(playEx, false);
        } catch (UserRecoverableAuthException userAuthEx) {
        	handler.onFailure(userAuthEx, true);
        } catch (GoogleAuthException authEx) {
            handler.onFailure(authEx, false);
        } catch (IOException ioEx) {
            handler.onFailure(ioEx, false);
        }
    }
}
