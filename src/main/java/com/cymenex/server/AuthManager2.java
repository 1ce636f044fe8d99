/*
 * Signs the user in with a Google account through a GoogleApiClient, turns the Google tokens into
 * a CymeNex server session, and reports the outcome to listeners through an AuthEventsManager.
 * signInWithAccount and silentlyAuthenticate build a client for one account and connect it.
 * onConnected then fetches a server refresh token, sends it to the server and goes on to the
 * audience token, or fetches the audience token directly. The audience token gets a session, and
 * the Google given-name lookup then ends the flow in onAuthCompleted. Failures that need the user
 * go out through a resolution screen and come back through handleActivityResult, and the flags
 * mIsAuthInProgress, mIsResolvingError, mIsSessionActive and mUseFirstTimeAuthFlow track each
 * step.
 */
package com.cymenex.server;

import android.accounts.Account;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.cymenex.background.CymenexService;
import com.cymenex.settings.AWSettings;
import com.cymenex.util.AWException;
import com.cymenex.util.AWLog;
import com.cymenex.util.Analytics;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.plus.Plus;

import java.util.Date;
import java.util.UUID;

import org.apache.http.client.HttpResponseException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The AuthManager signs the user in and out with a Google account and keeps track
 * of the authentication state.
 * 
 * First time sign in (with UI): connect the Google API client, fetch a server refresh token
 * and send it to the CymeNex server, then fetch an audience token and use it to get a session.
 * 
 * Silent sign in (account already selected): connect the Google API client and just fetch
 * an audience token to get a session.
 * 
 * Calls to the CymeNex server are posted to the main thread.
 */
public class AuthManager2 implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {


	/**
	 * Request codes for the two resolution screens. The host must pass every activity result to
	 * handleActivityResult: 6001 reconnects the API client, and 6002 retries the refresh-token
	 * request.
	 */
	public static final int REQUEST_RESOLVE_ERROR_GOOGLEAPICLIENT = 6001;
	public static final int REQUEST_RESOLVE_ERROR_GOOGLEAUTHUTIL = 6002;
	
	/**
	 * Fragment that hosts any resolution UI. When it is null, onConnectionFailed takes the no-UI
	 * path, a recoverable refresh-token failure becomes a generic error, and
	 * onReceivedRefreshToken returns before contacting the server.
	 */
	public Fragment getCallingFragment() {
		return mCallingFragment;
	}
	
	public void setCallingFragment(Fragment parentFragment) {
		mCallingFragment = parentFragment;
	}
	
	/**
	 * Return true if there is currently an authentication request in progress
	 */
	public boolean isAuthInProgress() {
		// mIsResolvingError stays true while a resolution screen is up, until
		// handleActivityResult, onErrorDialogDismissed or another path clears it.
		return mIsResolvingError || mIsAuthInProgress;
	}
	
	public boolean isConnectedToServer() {
		// All three must hold. mAccountFriendlyName is assigned only in onAuthCompleted, where it
		// may be the empty string but is never null, and in resetAuth, where it is nulled. So this
		// turns true only once the whole flow has finished.
		return mGoogleApiClient.isConnected() && mIsSessionActive && mAccountFriendlyName != null;
	}
	
	public String getCymenexUserID () {
		return mCymenexUserID;
	}
	
	/**
	 * While set, onConnectionFailed drops further failures so two resolution screens cannot
	 * overlap.
	 */
	private boolean mIsResolvingError = false;
	private boolean mIsAuthInProgress = false;
	/**
	 * Set when the server session is created and again in onAuthCompleted. Cleared by resetAuth,
	 * onGenericAuthError and onAuthCancelled.
	 */
	private boolean mIsSessionActive = false;

	/**
	 * Picks the onConnected branch: true fetches a server refresh token first, false goes straight
	 * to the audience token. Only signInWithAccount sets it to true.
	 */
	private boolean mUseFirstTimeAuthFlow = false;
	
	private String mAccountFriendlyName = null;
	private String mAccountEmail = null;
	private String mCymenexUserID = null;
	/**
	 * Set from the server's reply to the refresh-token exchange, then read once the session exists
	 * to decide whether to log the New Account event.
	 */
	private boolean newAccount = false;
	
	/**
	 * Rebuilt for each sign-in attempt, because buildGoogleClient fixes the account name when it
	 * creates the client.
	 */
	private GoogleApiClient mGoogleApiClient;
	
	private Fragment mCallingFragment;
	private CymenexService cymenexService;
	private AuthEventsManager authEventsManager;
	
	/**
	 * Restores the saved primary account email so silentlyAuthenticate can reuse it. The client is
	 * built here but not connected.
	 */
	public AuthManager2(CymenexService ctx) {
		
		cymenexService = ctx;
		mAccountEmail = AWSettings.getPrimaryAccountEmail(ctx);
		mGoogleApiClient = buildGoogleClient(mAccountEmail, ctx);
		authEventsManager = new AuthEventsManager();
		
	}
	
	// ****************************************************************************
	//
	// BEGIN LISTENER INTERFACE
	
	public void addListener(AuthEventsManager.AuthManagerEventListener listener) {
		authEventsManager.addEventListener(listener);
	}
	
	public void removeListener(AuthEventsManager.AuthManagerEventListener listener) {
		authEventsManager.removeEventListener(listener);
	}
	
	// END LISTENER INTERFACE
	//
	// ****************************************************************************
	

	// ****************************************************************************
	//
	// BEGIN PUBLIC CALLS
	
	public void signInWithAccount(Account account, AuthEventsManager.AuthManagerEventListener listener) {
		
		// resetAuth disconnects the old client and clears the saved email and all flags. It runs
		// before the flags below are set, because it would otherwise clear them.
		resetAuth();
		Analytics.trackEventWithPrefix("Auth:", "Starting Auth Flow", new JSONObject());
		
		mIsAuthInProgress = true;
		mUseFirstTimeAuthFlow = true;
		
		authLogD("Running full authentication flow, first time auth with UI");
		addListener(listener);

		// The chosen account's name goes into a fresh client. connect() returns at once, and the
		// flow continues in onConnected or onConnectionFailed.
		mAccountEmail = account.name;
		mGoogleApiClient = buildGoogleClient(mAccountEmail, cymenexService);
		mGoogleApiClient.connect();
		
	}
	
	/**
	 * Silently authenticate the user in the background, if we don't need to bother the user
	 * by showing a UI.
	 * 
	 */
	public void silentlyAuthenticate() {
		
		Analytics.trackEventWithPrefix("Auth:", "Silently Authenticating", new JSONObject());
		
		// With no saved account, for example after resetAuth, this returns without setting any
		// flag or firing any event, so listeners hear nothing.
		if (mAccountEmail == null || mAccountEmail.isEmpty()) {
			return;
		}
		
		// The old client is disconnected and replaced so that the new one carries the saved
		// account name.
		mGoogleApiClient.disconnect();
		mGoogleApiClient = buildGoogleClient(mAccountEmail, cymenexService);
		mUseFirstTimeAuthFlow = false;
		mIsAuthInProgress = true;
		
		
		authLogD("Trying to authenticate without any UI");
		// A null fragment sends any connection failure down the no-UI path, so this flow never
		// shows a screen.
		setCallingFragment(null);
		mGoogleApiClient.connect();
	}
	
	/**
	 * Sign out from both the Google APIs, and from the CymeNex server.
	 */
	public void signOut() {

		// The analytics steps are wrapped so that a JSON or analytics error cannot stop the local
		// reset and server revoke below. The random UUID unlinks later events from the signed-out
		// user.
		try {
			Analytics.trackEventWithPrefix("Auth:", "Signing Out", new JSONObject());
			AWSettings.setHasSetAlias(cymenexService, false);
			Analytics.identifyUser(UUID.randomUUID().toString());
			
			JSONObject superProps = new JSONObject();
			superProps.put("authenticated", false);
			Analytics.setSuperProperties(superProps);
		} catch (Exception e) {
			AWException.log(e);
		}
		
		// Local state is cleared before the revoke request is posted. The revoke's outcome is only
		// logged and never changes state.
		resetAuth();
		
		runOnUIThread(new Runnable() {
			
			@Override
			public void run() {
				AuthUtils.revokeAccess(new AWRequestResponseHandler() {
					
					@Override
					public void onSuccess(JSONObject response) {
						Analytics.trackEventWithPrefix("Auth:", "Signing Out Success", new JSONObject());
						authLogD("Signed out from server successfully");
					}
					
					@Override
					public void onFailure(JSONObject response, Throwable ex) {
						Analytics.trackEventWithPrefix("Auth:", "Signing Out Failure", new JSONObject());
						authLogD("Failed to notify server about signout");
					}
				});
			}
		});
		
		// Fired straight away on the calling thread, before the posted revoke has run or answered.
		authEventsManager.fireEvent(AuthEventsManager.AuthEventTypes.onSignOut);
		
	}
	
	// END PUBLIC CALLS
	//
	// ****************************************************************************
	
	
	// ****************************************************************************
	//
	// BEGIN GOOGLE API CALLBACKS
	
	@Override
	public void onConnected(Bundle connectionHint) {
		
		authLogD("onConnected");
		
		// Chooses the branch with the flag set by whichever public call started this connection.
		if (this.mUseFirstTimeAuthFlow) {
			getServerRefreshToken();
		} else {
			getAudienceToken();
		}

		
	}
	

	@Override
	public void onConnectionSuspended(int reason) {
		// Only logged. No flag changes here.
		authLogD("onConnectionSuspended");
	}

	
	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		
		authLogD("onConnectionFailed");
		
		// Failures arriving during an open resolution are ignored. Otherwise, the presence of a
		// calling fragment decides whether the user can be shown a screen.
		if (mIsResolvingError) {
			authLogD("Is resolving error already");
			return;
		} else if (getCallingFragment() != null) {
			Analytics.trackEventWithPrefix("Auth:", "Connection Error. Handling with UI", new JSONObject());
			handleConnectionErrorWithUI( connectionResult );
		} else {
			Analytics.trackEventWithPrefix("Auth:", "Connection Error. Handling without UI", new JSONObject());
			handleConnectionErrorNoUI( connectionResult );
		}
	}

	
	private void handleConnectionErrorWithUI(ConnectionResult connectionResult) {
		
		authLogD("Handle connection error with UI");
		
		// The flag is set before the screen starts, so that failures arriving meanwhile are
		// dropped by onConnectionFailed.
		if (connectionResult.hasResolution()) {
			try {
				authLogD("connectionResult startResolutionForIntent");
				mIsResolvingError = true;
				
				JSONObject props = new JSONObject();
				try {
					props.put("request_code", "REQUEST_RESOLVE_ERROR_GOOGLEAPICLIENT");
				} catch (JSONException e) {
				}
				Analytics.trackEventWithPrefix("Auth:", "Showing Permission Screen ", props);
				
				// The screen is launched from the fragment's activity, so the result arrives in
				// that activity's onActivityResult with code 6001 and must be forwarded to
				// handleActivityResult.
				connectionResult.startResolutionForResult(getCallingFragment().getActivity(), REQUEST_RESOLVE_ERROR_GOOGLEAPICLIENT);
			} catch (IntentSender.SendIntentException e) {
				AWException.log(e);
		
				authLogD("Error with auth resolution intent.. try again ");
				// If the intent cannot be sent, the client reconnects right away.
				// mIsResolvingError is still true here, so a second failure is ignored by
				// onConnectionFailed.
				mGoogleApiClient.connect();
			}
		} else {
			// Listeners receive the raw ConnectionResult. The flag stays true, so
			// onConnectionFailed ignores later failures until onErrorDialogDismissed resets it.
			authEventsManager.fireEvent(AuthEventsManager.AuthEventTypes.onAuthenticationError, connectionResult);
			mIsResolvingError = true;
		}
		
		
		
	}
	
	
	private void handleConnectionErrorNoUI(ConnectionResult connectionResult) {
		
		authLogD("Handle connection error WITHOUT UI");
		
		// With no fragment, the resolution cannot be shown. This branch ends the flow by clearing
		// both flags without firing any event.
		if (connectionResult.hasResolution()) {
			authLogD("No UI so can't resolve auth issue: " + connectionResult.toString());
			mIsResolvingError = false;
			mIsAuthInProgress = false;
		} else {
			// Nothing can resolve it, such as a network failure: the flow ends and listeners hear
			// of it.
			mIsAuthInProgress = false;
			authEventsManager.fireEvent(AuthEventsManager.AuthEventTypes.onAuthenticationError, connectionResult);
		}
		
	}
	
	/**
	 * Requests with any other code are ignored. Both handled codes clear mIsResolvingError before
	 * looking at the result code.
	 */
	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
	
		authLogD("handleActivityResult");
		
		if (requestCode == REQUEST_RESOLVE_ERROR_GOOGLEAPICLIENT) {

			JSONObject props = new JSONObject();
			try {
				props.put("request_code", "REQUEST_RESOLVE_ERROR_GOOGLEAPICLIENT");
			} catch (JSONException e) {
			}
			
			mIsResolvingError = false;
			
			// After the user resolves the issue, the client reconnects unless it is already
			// connecting or connected. onConnected then resumes with the flow flag chosen earlier.
			if (resultCode == Activity.RESULT_OK) {
				Analytics.trackEventWithPrefix("Auth:", "Permission Screen User Accepted", props);
				// Make sure the app is not already connected or attempting to connect
            	if (!mGoogleApiClient.isConnecting() &&
            	        !mGoogleApiClient.isConnected()) {
            		mGoogleApiClient.connect();
            	}
			} else if (resultCode == Activity.RESULT_CANCELED) {
				Analytics.trackEventWithPrefix("Auth:", "Permission Screen User Canceled", props);
				onAuthCancelled();
			}
			
			
		} else if (requestCode == REQUEST_RESOLVE_ERROR_GOOGLEAUTHUTIL) {

			JSONObject props = new JSONObject();
			try {
				props.put("request_code", "REQUEST_RESOLVE_ERROR_GOOGLEAUTHUTIL");
			} catch (JSONException e) {
			}
			
			mIsResolvingError = false;
			// Code 6002 follows a UserRecoverableAuthException from the refresh-token request. An
			// OK result retries that request directly, since the client is still connected.
			if (resultCode == Activity.RESULT_OK) {
				Analytics.trackEventWithPrefix("Auth:", "Permission Screen User Accepted", props);
				getServerRefreshToken();
            	
			} else if (resultCode == Activity.RESULT_CANCELED) {
				Analytics.trackEventWithPrefix("Auth:", "Permission Screen User Canceled", props);
				onAuthCancelled();
			}
			
		} 
		
	}
	

	/**
	 * Clears the flag left set by the no-resolution branch of handleConnectionErrorWithUI, so
	 * onConnectionFailed handles failures again.
	 */
	public void onErrorDialogDismissed () {
		mIsResolvingError = false;
	}
	
	
	// END GOOGLE API CALLBACKS
	//
	// ****************************************************************************
	
	
	// ****************************************************************************
	//
	// BEGIN AUTHENTICATION FLOW METHODS
	
	private void onReceivedRefreshToken(final String refreshToken) {
		
		// The exchange is posted to the fragment's activity UI thread, so without a fragment it
		// cannot run. This branch returns without firing any event.
		if (this.getCallingFragment() == null) {
			authLogD("Tried to get a server Refresh token without a parent activity");
			return;
		}
		
		getCallingFragment().getActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {

				AuthUtils.sendRefreshTokenToServer(refreshToken, mAccountEmail, new AuthUtils.AuthCallback() {
					
					@Override
					public void onSuccess(boolean isNewUser, JSONObject response) {
						newAccount = isNewUser;
						authLogD("Sent refresh token to server successfully");
						
						// Invalidate the token that was used here
						GoogleAuthUtil.invalidateToken(cymenexService, refreshToken);
						// Second step of the first-time flow: the server now holds the refresh
						// token, and a session still needs an audience token.
						getAudienceToken();
					}
					
					@Override
					public void onFailure(JSONObject response, Throwable ex) {
						Analytics.trackEventWithPrefix("Auth:", "Send Refresh Token Failure", new JSONObject());
						GoogleAuthUtil.invalidateToken(cymenexService, refreshToken);
						
						String errorString = "Failed to exchange refresh token with server: " + ex
								+ " server response: " + response;
						onGenericAuthError(errorString);
					}
				});
				
			}
		});
		
	}

	/**
	 * Given an audience token that was chosen by the user, get a session from the server
	 */
	private void onReceivedAudienceToken(final String audienceToken) {
		

		runOnUIThread(new Runnable() {
			
			@Override
			public void run() {
				
				// The server turns the audience token and account email into a session. The
				// success path then fetches the friendly name and records the user for analytics.
				AWSession.getSession(audienceToken, mAccountEmail, new AWRequestResponseHandler() {
					@Override
					public void onSuccess(JSONObject response) {
						authLogD("Created session successfully");
						// The session counts as active from here on, but isConnectedToServer stays
						// false until onAuthCompleted sets the friendly name.
						mIsSessionActive = true;
						// Started before the analytics bookkeeping below. Its completion, not this
						// handler, ends the flow through onAuthCompleted or onGenericAuthError.
						getUserAccountFriendlyName();
						
						// Saved again here because resetAuth removed it, and silentlyAuthenticate
						// needs it on the next start.
						AWSettings.setPrimaryAccountEmail(cymenexService, mAccountEmail);

						String userId = response.optString("userId");
						
						if (userId != null) {
							try {
							
								// The alias is added before identifyUser, and only once per
								// sign-in, because signOut clears the has-set-alias setting.
								if (!AWSettings.getHasSetAlias(cymenexService)) {
									Analytics.addUserAlias(userId);
									Analytics.identifyUser(userId);
									AWSettings.setHasSetAlias(cymenexService, true);
								}
								Date now = new Date();
								Analytics.setPersistentPropertyOnce("$created", now);
								
								JSONObject superProps = new JSONObject();
								superProps.put("$created", now);
								Analytics.setSuperPropertiesOnce( superProps );
								
								if (newAccount) {
									Analytics.trackEventWithPrefix("Auth:", "New Account", superProps);
								}
								
							} catch (Exception e) {
								AWException.log(e);
							}
						}
						
						mCymenexUserID = userId;
						
						// Push handling starts only once an alias has been recorded, in this
						// session or an earlier one.
						if (AWSettings.getHasSetAlias(cymenexService)) {
							Analytics.initPushHandling();
						}
						
					}
					
					@Override
					public void onFailure(JSONObject response, Throwable ex) {
						Analytics.trackEventWithPrefix("Auth:", "Get Session Failure", new JSONObject());
						onGenericAuthError("Failed to get/create session from Cymenex server");
					}
				});
				
			}
		});
		
	}

	private void getServerRefreshToken() {
		
		authLogD("Try getting refresh token");
		
		// A new request object is used for each token fetch. The success handler passes the token
		// on, and the failure handler decides between the consent screen and a generic error.
		GoogleTokenRequest tokenRequest = new GoogleTokenRequest();
		// The server client id form asks for a token for the CymeNex server to exchange, with the
		// listed api scopes.
		tokenRequest.getToken(cymenexService, mAccountEmail,
				AuthUtils.OAUTH_SCOPE_SERVER_AND_OFFLINE,
				new GoogleTokenRequest.GoogleTokenRequestHandler() {
			
			@Override
			public void onSuccess(String token) {
				authLogD("Got refresh token");
				onReceivedRefreshToken(token);
			}
			
			@Override
			public void onFailure(Exception ex, boolean isUserRecoverable) {
				
				JSONObject props = new JSONObject();
				try {
					props.put("user_recoverable", isUserRecoverable);
				} catch (JSONException e) {
				}
				Analytics.trackEventWithPrefix("Auth:", "Get Refresh Token Failure", props);
				authLogD("Failed to get server auth token");
				
				// The consent screen needs a fragment. Through Fragment.startActivityForResult the
				// result reaches the fragment with code 6002, and the fragment must forward it to
				// handleActivityResult.
				if (isUserRecoverable && getCallingFragment() != null) {
					authLogD("It is user recoverable, showing UI");
					
					try {
						mIsResolvingError = true;
						// The cast is guarded by the ClassCastException catch below, which only
						// logs.
						UserRecoverableAuthException userEx = (UserRecoverableAuthException) ex;

						try {
							props.put("request_code", "REQUEST_RESOLVE_ERROR_GOOGLEAUTHUTIL");
						} catch (JSONException e) {
						}
						Analytics.trackEventWithPrefix("Auth:", "Showing Permission Screen ", props);
						
						
						getCallingFragment().startActivityForResult(userEx.getIntent(), REQUEST_RESOLVE_ERROR_GOOGLEAUTHUTIL);
					} catch (ClassCastException ce) {
						authLogE("Error was not actually user recoverable despite saying it was: " + ce);
						AWException.log(ce);
					}
				} else {
					// The error is either not recoverable or has no fragment to show a screen, so
					// the flow ends as a generic error with an empty message.
					onGenericAuthError("");
				}
			}
		});
		
	}

	/**
	 * Used by both flows. Any failure, recoverable or not, ends the flow as an error, because no
	 * UI path is offered here.
	 */
	private void getAudienceToken() {
		
		authLogD("Try getting audience token");
		
		GoogleTokenRequest tokenRequest = new GoogleTokenRequest();
		tokenRequest.getToken(cymenexService, mAccountEmail,
				AuthUtils.OAUTH_SCOPE_AUDIENCE,
				new GoogleTokenRequest.GoogleTokenRequestHandler() {
			
			@Override
			public void onSuccess(String token) {
				// The token itself is not written to the log.
				authLogD("Got audience token: ");
				onReceivedAudienceToken(token);
			}
			
			@Override
			public void onFailure(Exception ex, boolean isUserRecoverable) {
				
				JSONObject props = new JSONObject();
				try {
					props.put("user_recoverable", isUserRecoverable);
				} catch (JSONException e) {
				}
				Analytics.trackEventWithPrefix("Auth:", "Get Audience Token failure", props);
				
				onGenericAuthError("Failed to get audience token");
			}
		});
		
	}

	private void getUserAccountFriendlyName() {
		// Returns before requesting anything. In that case onAuthCompleted is not reached from
		// here, so isConnectedToServer stays false.
		if (!mGoogleApiClient.isConnected()) {
			Analytics.trackEventWithPrefix("Auth:", "Get Friendly Name ApiClient Not Connected", new JSONObject());
			return;
		}
		
		GoogleTokenRequest tokenRequest = new GoogleTokenRequest();
		tokenRequest.getToken(cymenexService, mAccountEmail,
				AuthUtils.OAUTH_SCOPE_CHECK_TOKEN,
				new GoogleTokenRequest.GoogleTokenRequestHandler() {
			
			@Override
			public void onSuccess (final String token) {
				runOnUIThread(new Runnable() {
					
					@Override
					public void run() {
						// The account-info lookup is posted to the main thread, like the other
						// server calls.
						AuthUtils.getGoogleAccountInfo(token, new AWRequestResponseHandler() {
							
							@Override
							public void onSuccess(JSONObject response) {
								JSONObject nameObject = response.optJSONObject("name");
								if (nameObject == null) {
									authLogE("There was no user name object from Google+. Weird auth error");
									// A missing name still completes sign-in, with an empty
									// display name. Problems fetching the name never block
									// sign-in; only a failure of the token request below ends the
									// flow as an error.
									onAuthCompleted("");
									return;
								}
								
								// givenName becomes the display name, and it is stored in settings
								// before listeners are told.
								String displayName = nameObject.optString("givenName");
								if (displayName != null) {
									authLogD("Got friendly name: " + displayName);
									AWSettings.setDisplayName(cymenexService, displayName);
									onAuthCompleted(displayName);
								} else {
									onAuthCompleted("");
								}
							}
							
							@Override
							public void onFailure(JSONObject response, Throwable ex) {
								Analytics.trackEventWithPrefix("Auth:", "Get Friendly Name TokenRequest Failure", new JSONObject());
								
								// A 401 means Google rejected this token, so it is removed from
								// the cache and the next request fetches a fresh one.
								if (ex instanceof HttpResponseException && ((HttpResponseException) ex).getStatusCode() == 401) {
									authLogE("Got a 401 error from Google+... invalidating the token");
									GoogleAuthUtil.invalidateToken(cymenexService, token);
									Analytics.trackEventWithPrefix("Auth:", "Get Friendly Name 401, Invalidating Token", new JSONObject());
								}
								if (ex != null) {
									ex.printStackTrace();
								}
								// Sign-in still completes with an empty name whatever the failure
								// was.
								onAuthCompleted("");
							}
						});
						
					}
				});
			}

			@Override
			public void onFailure(Exception ex, boolean isUserRecoverable) {
				
				JSONObject props = new JSONObject();
				try {
					props.put("user_recoverable", isUserRecoverable);
				} catch (JSONException e) {
				}
				Analytics.trackEventWithPrefix("Auth:", "Get Friendly Name TokenRequest Failure", props);

				// The flow ends as an error even though a server session already exists, and
				// onGenericAuthError also clears mIsSessionActive.
				onGenericAuthError("Failed to get basic oauth token when we expect to be able to get it. User recoverable: " +
						isUserRecoverable + " exception: " + ex);
				
			}
		});
		
		
	}

	// END AUTHENTICATION FLOW METHODS
	//
	// ****************************************************************************
	
	
	// ****************************************************************************
	//
	// BEGIN AUTHENTICATION HELPER METHODS
	
	private GoogleApiClient buildGoogleClient(String accountName, Context ctx) {
		
		Plus.PlusOptions plusOptions = Plus.PlusOptions.builder()
				.setServerClientId("YOUR_CLIENT_ID.apps.googleusercontent.com")
				.build();
		
		// The client asks for Plus login plus the calendar and Gmail scopes, and it reports back
		// to this instance through both callbacks.
		GoogleApiClient.Builder builder = new GoogleApiClient.Builder(ctx)
				.addApi(Plus.API, plusOptions)
				.addScope(Plus.SCOPE_PLUS_LOGIN)
				.addScope(new Scope(AuthUtils.SCOPE_CALENDAR))
				.addScope(new Scope(AuthUtils.SCOPE_GMAIL))
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this);
		
		// A null or empty name leaves the builder's account unset. The constructor passes whatever
		// email settings hold, which may be null.
		if (accountName != null && !accountName.isEmpty()) {
			builder.setAccountName(accountName);
		}
		
		return builder.build();
		
	}
	
	
	/**
	 * Also removes the saved account, so silentlyAuthenticate does nothing until a new session
	 * succeeds. mCymenexUserID and newAccount are kept.
	 */
	private void resetAuth() {
		authLogD("Reset auth");
		AWSettings.removePrimaryAccountEmail(cymenexService);
		if (mGoogleApiClient != null) {
			mGoogleApiClient.disconnect();
		}
		mAccountEmail = null;
		mAccountFriendlyName = null;
		mIsResolvingError = false;
		mIsSessionActive = false;
		mUseFirstTimeAuthFlow = false;
		mIsAuthInProgress = false;
	}
	
	/**
	 * Listeners receive the message as the event argument. It may be empty, as when
	 * getServerRefreshToken passes "".
	 */
	private void onGenericAuthError(String errorMessage) {
		authLogE(errorMessage);
		mIsAuthInProgress = false;
		mIsResolvingError = false;
		mIsSessionActive = false;
		authEventsManager.fireEvent(AuthEventsManager.AuthEventTypes.onAuthenticationError, errorMessage);
	}
	
	/**
	 * Reached only from handleActivityResult when the user cancels a resolution screen.
	 */
	private void onAuthCancelled() {
		mIsAuthInProgress = false;
		mIsResolvingError = false;
		mIsSessionActive = false;
		authEventsManager.fireEvent(AuthEventsManager.AuthEventTypes.onAuthCancelled);
	}
	
	private void onAuthCompleted(String finalDisplayName) {
		
		Analytics.trackEventWithPrefix("Auth:", "Fully Authenticated", new JSONObject());
		authLogD("Fully authenticated");
		// The email is saved again so that the next start can authenticate silently.
		AWSettings.setPrimaryAccountEmail(cymenexService, mAccountEmail);
		
		try {
			JSONObject superProps = new JSONObject();
			superProps.put("authenticated", true);
			Analytics.setSuperProperties(superProps);
		} catch (Exception e) {
			AWException.log(e);
		}
		
		// The name may be empty but is never null here, which is what lets isConnectedToServer
		// turn true.
		mAccountFriendlyName = finalDisplayName;
		mIsAuthInProgress = false;
		mIsResolvingError = false;
		mIsSessionActive = true;
		authEventsManager.fireEvent(AuthEventsManager.AuthEventTypes.onAuthenticationFinished, finalDisplayName);
		
		
	}
	
	/**
	 * Post this runnable to the main thread
	 */
	private void runOnUIThread(final Runnable runnable) {
		
		// The runnable is always posted to the main looper, so it runs later even when the caller
		// is already on the main thread.
		new Handler(Looper.getMainLooper()).post(runnable);
		
	}
	
	// END AUTHENTICATION HELPER METHODS
	//
	// ****************************************************************************
	
	
	// ****************************************************************************
	//
	// BEGIN LOGGING HELPER METHODS
	
	
	private void authLogD(String message) {
		AWLog.d("Auth: " + message);
	}
	
	private void authLogE(String message) {
		AWLog.e("Auth: " + message);
	}
	
	/**
	 * Dumps the flags and the user id for debugging. The email and friendly name are left out.
	 */
	public void logState() {
		AWLog.d("AuthManager: isResolvingError = " + mIsResolvingError);
		AWLog.d("AuthManager: authInProgress = " + mIsAuthInProgress);
		AWLog.d("AuthManager: sessionActive = " + mIsSessionActive);
		AWLog.d("AuthManager: CymenexUserId = " + mCymenexUserID);
	}
	
	// END LOGGING HELPER METHODS
	//
	// ****************************************************************************

	public String getAccountEmail() {
		// Null after resetAuth, or when settings held no account at construction.
		return mAccountEmail;
	}



}
