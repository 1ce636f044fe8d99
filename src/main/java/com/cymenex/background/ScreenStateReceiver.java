package com.cymenex.background;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered by CymenexService. Tells the service of screen off (3013, locked) and of the user
 * unlocking (3012) so it refreshes the read states.
 */
public class ScreenStateReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		int message;
		if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
			message = 3013;
		} else if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
			message = 3012;
		} else {
			return;
		}
		Intent serviceIntent = new Intent(context, CymenexService.class);
		serviceIntent.putExtra("message", message);
		context.startService(serviceIntent);
	}
}
