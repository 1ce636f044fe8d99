/*
 * "Help Us Improve" screen with one checkbox that controls sharing of SMS data. onCreate keeps the
 * instance across configuration changes and broadcasts that the screen was opened. updateViews
 * shows the cell once settings have arrived and sets the box from the stored choice. A real change
 * is tracked and stored, and the watchface is rebuilt if the service is running. Turning sharing
 * on starts an SMS upload; turning it off starts a delete.
 */
package com.cymenex.app.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.cymenex.android.R;
import com.cymenex.app.AWTutorial;
import com.cymenex.background.CymenexService;
import com.cymenex.background.SMSUploader;
import com.cymenex.settings.AWSettings;
import com.cymenex.settings.AWUserSettings;
import com.cymenex.util.AWException;
import com.cymenex.util.AWLog;
import com.cymenex.util.Analytics;

import org.json.JSONException;
import org.json.JSONObject;

public class AWFragmentSettingsUploadSMS extends AWFragmentSettingsBase {
	private View shareSmsView;
	
	public static AWFragmentSettingsUploadSMS create() {
		return new AWFragmentSettingsUploadSMS();
	}
	
	public AWFragmentSettingsUploadSMS() {
		super(AWUserSettings.SETTINGS_RECEIVED_BROADCAST);
	}	
		
	@Override
	protected boolean isDataReady() { return AWUserSettings.settingsReceived; }

	@Override
	protected void updateViews() {
				
		if(isDataReady()) {
			shareSmsView.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.INVISIBLE);
			// setChecked runs before the listener is attached again. If a listener is already
			// there, its check against the stored value stops this reload from storing or
			// uploading.
			final CheckBox check = (CheckBox) shareSmsView.findViewById(R.id.settings_alerts_list_item_checkbox);
			check.setChecked(AWSettings.getHasChosenToShareSMS(getActivity()));
			check.setOnCheckedChangeListener(onShareSmsChanged);
			
			// Tapping anywhere on the cell toggles the box, which goes through the same change
			// listener.
			shareSmsView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					check.toggle();
					
				}

			});
			
		} else {
			shareSmsView.setVisibility(View.INVISIBLE);
			progressBar.setVisibility(View.VISIBLE);
		}
		
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Keeps the fragment instance, with its fields, across configuration changes.
        setRetainInstance(true);
        // Tells listeners for the tutorial broadcast that this help screen was opened.
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent(AWTutorial.BROADCAST_OPENED_HELP_US_IMPROVE));
        super.onCreate(savedInstanceState);
    }
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_cymenex_settings_share_sms, null);

		shareSmsView = rootView.findViewById(R.id.share_sms_cell);
		
		getActivity().getActionBar().setTitle("Help Us Improve!");
		getActivity().getActionBar().setIcon(R.drawable.ic_help_us_improve_small);
		
		return rootView;
	}
	
	private CompoundButton.OnCheckedChangeListener onShareSmsChanged = new CompoundButton.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			boolean oldSetting = AWSettings.getHasChosenToShareSMS(getActivity());
			
			// Ignores events that leave the stored choice unchanged, such as a reload that sets
			// the stored value again.
			if (isChecked == oldSetting) {
				// we are not changing anything effectively, return;
				return;
			}
			
			AWLog.d("Changed shareSMS setting: "+isChecked);
			
			storeSettings(isChecked, "Toggled Share SMS");
			
			SMSUploader uploader = new SMSUploader(getActivity());
			// On means an upload of SMS data starts; off means a delete is requested.
			if (isChecked) {
				uploader.uploadSMS();
			} else {
				uploader.deleteSMS();
			}
		}
	};
	
	
	private void storeSettings(boolean shareSMS, String tag) {
		try {
			JSONObject args = new JSONObject();
			args.put("share_sms", shareSMS);
			Analytics.trackEvent(tag, args);
			
			// The choice is stored after tracking and inside the same try, so a JSONException from
			// put skips both.
			AWSettings.setHasChosenToShareSMS(getActivity(), shareSMS);		
		} catch (JSONException e) {
			AWException.log(e);
		}
		
		// The watchface is only rebuilt when a service instance exists; otherwise the stored
		// choice alone is changed.
		if (CymenexService.getInstance() != null) {		
			CymenexService.getInstance().getPebbleManager().recreateWatchface(CymenexService.getInstance());
		}
	}
	
	@Override
	public void onDestroyView () {
		super.onDestroyView();
	}

}
