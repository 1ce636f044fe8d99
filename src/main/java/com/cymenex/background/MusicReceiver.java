package com.cymenex.background;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cymenex.models.MusicBossEventData;

/**
 * Declared in the manifest for the music players' track-change broadcast. Hands the track to
 * CymenexService as message 3015.
 */
public class MusicReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		MusicBossEventData eventData = new MusicBossEventData();
		eventData.artist = intent.getStringExtra("artist");
		eventData.album = intent.getStringExtra("album");
		eventData.track = intent.getStringExtra("track");
		eventData.timestamp = System.currentTimeMillis();

		Intent serviceIntent = new Intent(context, CymenexService.class);
		serviceIntent.putExtra("message", 3015);
		serviceIntent.putExtra("eventData", eventData);
		context.startService(serviceIntent);
	}
}
