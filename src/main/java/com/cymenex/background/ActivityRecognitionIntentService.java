/*
 * Receives activity-recognition result intents from Google Play services on the IntentService
 * worker thread, takes the single most probable detected activity, turns its type code into a
 * short lowercase name and hands that name to CymenexService by starting it with message 3011.
 */
package com.cymenex.background;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.cymenex.app.CymenexApplication;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

public class ActivityRecognitionIntentService extends IntentService {

    public ActivityRecognitionIntentService() {
        super("ActivityRecognitionIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents that carry no recognition result are ignored, so nothing is sent for them.
        if (ActivityRecognitionResult.hasResult(intent)) {
            ActivityRecognitionResult result = ActivityRecognitionResult.
                    extractResult(intent);
            DetectedActivity mostProbableActivity = result.getMostProbableActivity();
            mostProbableActivity.getConfidence();
            // Only the type of the top activity is used; the other candidate activities in the
            // result are not forwarded.
            int activityType = mostProbableActivity.getType();
            String activityName = getNameFromType(activityType);
            sendMovement(activityName);
        }
    }

    /**
     * Sends the activity name to CymenexService as message 3011 under the "current_activity" extra.
     */
    private void sendMovement(String activityName) {
        Context context = CymenexApplication.getAppContext();
        Intent cymenexIntent = new Intent(context, CymenexService.class);
        cymenexIntent.putExtra("message", 3011);
        cymenexIntent.putExtra("current_activity", activityName);
        context.startService(cymenexIntent);
    }

    /**
     * Maps a DetectedActivity type code to the string CymenexService receives; codes without a
     * case here, such as walking or running, fall through to the same "unknown" that UNKNOWN
     * itself returns.
     */
    private String getNameFromType(int activityType) {
        switch (activityType) {
            case DetectedActivity.IN_VEHICLE:
                return "in_vehicle";
            case DetectedActivity.ON_BICYCLE:
                return "on_bicycle";
            case DetectedActivity.ON_FOOT:
                return "on_foot";
            case DetectedActivity.STILL:
                return "still";
            case DetectedActivity.UNKNOWN:
                return "unknown";
            case DetectedActivity.TILTING:
                return "tilting";
        }
        return "unknown";
    }
}
