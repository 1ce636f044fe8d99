package com.cymenex.app.ui.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextThemeWrapper;

import com.cymenex.background.CymenexService;
import com.cymenex.pebble_app.PebbleManager;
import com.cymenex.util.Analytics;

import org.json.JSONObject;

/**
 * Opened by the tutorial once the user has signed in. The tutorial asked the watch whether the
 * Cymenex watch app is installed; if no answer came, this offers to install it. Either way it then
 * closes onto the main screen.
 */
public class AWActivitySetup extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (CymenexService.getInstance().getPebbleManager().isWatchAppInstalled()) {
			finish();
			return;
		}

		Analytics.trackEvent("Setup: Show Install Pebble App", new JSONObject());

		AlertDialog.Builder builder = new AlertDialog.Builder(
				new ContextThemeWrapper(this,
						android.R.style.Theme_Holo_Light_Dialog));

		builder.setTitle("Install The Cymenex Pebble App?");
		builder.setMessage("In order to use Cymenex you must first install Cymenex on your Pebble");
		builder.setPositiveButton("Install Pebble App", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				Analytics.trackEvent("Setup: Install Pebble App Selected", new JSONObject());
				PebbleManager.installWatchApp(AWActivitySetup.this);
			}
		});
		builder.setNegativeButton("Not now", null);

		AlertDialog alertDialog = builder.create();
		alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				finish();
			}
		});
		alertDialog.show();
	}
}
