package com.cymenex.app.ui.activities;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.cymenex.android.R;
import com.cymenex.background.CymenexService;
import com.cymenex.util.AWLog;

/**
 * Shown by AWActivityCymenex, for a result, while it binds CymenexService. The splash binds the
 * service as well and returns RESULT_OK once it is connected, because the main activity's
 * onActivityResult goes straight to the service.
 */
public class AWActivitySplash extends Activity {

	private boolean bound = false;

	private ServiceConnection cymenexConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			AWLog.d("Splash: CymenexService connected");
			setResult(RESULT_OK);
			finish();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cymenex_splash);

		Intent intent = new Intent(this, CymenexService.class);
		bound = bindService(intent, cymenexConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Back is ignored: returning before the service is connected would leave the main activity
	 * without it.
	 */
	@Override
	public void onBackPressed() {
	}

	@Override
	protected void onDestroy() {
		if (bound) {
			unbindService(cymenexConnection);
			bound = false;
		}
		super.onDestroy();
	}
}
