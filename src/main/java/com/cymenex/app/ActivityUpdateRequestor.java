package com.cymenex.app;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.cymenex.background.ActivityRecognitionIntentService;
import com.cymenex.util.AWLog;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.ActivityRecognitionClient;

/**
 * Each start or stop connects to Play services, acts in onConnected, then disconnects.
 */
public class ActivityUpdateRequestor implements
        GooglePlayServicesClient.ConnectionCallbacks,
        GooglePlayServicesClient.OnConnectionFailedListener {
    // Constants that define the activity detection interval
    public static final int MILLISECONDS_PER_SECOND = 1000;
    public static final int DETECTION_INTERVAL_SECONDS = 120;
    /**
     * 1000 * 120 = 120000 ms, i.e. a detection every two minutes.
     */
    public static final int DETECTION_INTERVAL_MILLISECONDS =
            MILLISECONDS_PER_SECOND * DETECTION_INTERVAL_SECONDS;
    private ActivityRecognitionClient mActivityRecognitionClient;
    Context mContext;
	private static final int
	CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;

    private REQUEST_TYPE mRequestType;
    private PendingIntent mActivityRecognitionPendingIntent;

    // Flag that indicates if a request is underway.
    private boolean mInProgress = false;

    // Google Play services availability is not checked; always reports available.
    private boolean servicesConnected() {
    	return true;
    }

    public ActivityUpdateRequestor(Context context) {
        this.mContext = context;

        mInProgress = false;

        Intent intent = new Intent(
                context(),
                ActivityRecognitionIntentService.class);

        /*
         * Return a PendingIntent that starts the IntentService.
         */
        mActivityRecognitionPendingIntent =
                PendingIntent.getService(
                        context(),
                        0,
                        intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);

    }

    public enum REQUEST_TYPE {START, STOP}

    @Override
    public void onConnected(Bundle bundle) {
        // The type is read only here; if start and stop are both called before the connection
        // completes, the last call wins.
        switch (mRequestType) {
            case START:
                /*
                 * Request activity recognition updates using the
                 * preset detection interval and PendingIntent.
                 */
                getActivityRecognitionClient().requestActivityUpdates(
                        DETECTION_INTERVAL_MILLISECONDS,
                        mActivityRecognitionPendingIntent);
                // The flag is cleared before disconnecting so the next start or stop can connect
                // again.
                mInProgress = false;
                getActivityRecognitionClient().disconnect();
                break;

            case STOP:
                getActivityRecognitionClient().removeActivityUpdates(mActivityRecognitionPendingIntent);
                mInProgress = false;
                getActivityRecognitionClient().disconnect();
                break;

            default:
                break;
        }
    }

    @Override
    public void onDisconnected() {
        // Turn off the request flag
        mInProgress = false;
        // Drop the current activity recognition client
        mActivityRecognitionClient = null;
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Clearing the flag lets a later start or stop retry the connection.
        mInProgress = false;
    }

    public ActivityRecognitionClient getActivityRecognitionClient() {
        if (mActivityRecognitionClient == null) {
            mActivityRecognitionClient = new ActivityRecognitionClient(context(), this, this);
        }
        return mActivityRecognitionClient;
    }

    public void startUpdates() {
    	AWLog.v("Start activity tracking updates");
        // Set the request type to START
        mRequestType = REQUEST_TYPE.START;
        // Check for Google Play services
        if (!servicesConnected()) {
            return;
        }
        // If a request is not already underway
        if (!mInProgress) {
            // Indicate that a request is in progress
            // Request a connection to Google Play services
            mInProgress = true;
            getActivityRecognitionClient().connect();
        }
    }

    public void stopUpdates() {
        AWLog.v("Stop activity tracking updates");
        // Set the request type to STOP
        mRequestType = REQUEST_TYPE.STOP;
        // Check for Google Play services
        if (!servicesConnected()) {
            return;
        }
        // If a request is not already underway
        if (!mInProgress) {
            // Indicate that a request is in progress
            // Request a connection to Google Play services
            mInProgress = true;
            getActivityRecognitionClient().connect();
        }
    }

    private Context context() {
        return mContext;
    }
}
