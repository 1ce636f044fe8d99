/*
 * Forwards the "message" string extra of incoming push broadcasts to CymenexService as a start
 * intent with message code 3004 and a "contents" extra, then sets an OK result.
 */
package com.cymenex.background;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

// Receives GCM messages and forwards their contents to the CymenexService.
public class GcmBroadcastReceiver extends BroadcastReceiver {
    
	public GcmBroadcastReceiver() {
	}
	
	@Override
    public void onReceive(Context context, Intent intent) {
        Log.d("CymenexJS", "Received message from GCM:");

        Bundle extras = intent.getExtras();
        String messageContent = "";
        if (extras != null && !extras.isEmpty()) {
        	messageContent = extras.getString("message");
        }
        // Missing or empty extras leave "" and it is still forwarded; only a bundle lacking a
        // "message" string gives null and skips the service start.
        if (messageContent != null) {
        	Intent newIntent = new Intent(context, CymenexService.class);
        	newIntent.putExtra("message", 3004);
        	newIntent.putExtra("contents", messageContent);
        	context.startService(newIntent);
        }
        
        setResultCode(Activity.RESULT_OK);
    }
}
