/*
 * Turns two broadcast actions into commands for CymenexService: SCRIPT_DEBUG starts the service
 * with message code 3009, and SCRIPT_SYNC starts it with 30010, both passed in the "message" int
 * extra. Any other action is ignored.
 */
package com.cymenex.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cymenex.background.CymenexService;

public class SettingsReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
        if(intent.getAction().equals("com.cymenex.intent.SCRIPT_DEBUG"))
        {
            Intent i = new Intent(context, CymenexService.class);
            // CymenexService receives the command as the "message" int extra.
            i.putExtra("message", 3009);
            context.startService(i);
        }
        else if(intent.getAction().equals("com.cymenex.intent.SCRIPT_SYNC"))
        {
            Intent i = new Intent(context, CymenexService.class);
            i.putExtra("message", 30010);
            context.startService(i);
		}

	}

}
