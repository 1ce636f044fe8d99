/*
 * Starts CymenexService in response to any broadcast delivered to this receiver, passing no extras
 * in the start intent.
 */
package com.cymenex.background;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CymenexServiceLauncher extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent intentToLaunch = new Intent( context, CymenexService.class);
        context.startService(intentToLaunch);
    }
}
