package com.cymenex.app.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.cymenex.android.R;
import com.cymenex.settings.AWUserSettings;
import com.cymenex.settings.AWUserSettingsTypes;
import com.cymenex.util.AWException;
import com.cymenex.util.AWLog;
import com.cymenex.util.Analytics;
import com.commonsware.cwac.merge.MergeAdapter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Settings screen for the temperature unit. The Celsius and Fahrenheit rows act as one choice:
 * checking one stores that unit through AWUserSettings, and the other row is unchecked.
 */
public class AWFragmentSettingsWeather extends AWFragmentSettingsLoadingList {

	private View celsiusSettingView;
	private View fahrenheitSettingView;

	public static AWFragmentSettingsWeather create(){
		return new AWFragmentSettingsWeather();
	}

	public AWFragmentSettingsWeather(){
		super(AWUserSettings.SETTINGS_RECEIVED_BROADCAST);
	}

	@Override
	protected boolean isDataReady(){
		// The unit comes with the user settings, so the rows wait for them.
		return (AWUserSettings.settingsReceived);
	}

	@Override
	protected void createListView(){
		LayoutInflater inflater = getActivity().getLayoutInflater();
		MergeAdapter mergeAdapter = new MergeAdapter(){
			@Override
			public boolean areAllItemsEnabled(){
				return true;
			}
		};

		if(isDataReady()){
			progressBar.setVisibility(View.INVISIBLE);

			View temperatureHeader = inflater.inflate(R.layout.settings_list_header_label, null);
			((TextView)temperatureHeader.findViewById(R.id.settings_header_label)).setText("TEMPERATURE UNIT");

			mergeAdapter.addView(temperatureHeader);
			mergeAdapter.addView(celsiusSettingView);
			mergeAdapter.addView(fahrenheitSettingView);

			updateViewForSavedUnit();
		}
		else{
			progressBar.setVisibility(View.VISIBLE);
		}

		setListAdapter(mergeAdapter);
	}

	@Override
	public void onCreate(Bundle savedInstanceState){
		setRetainInstance(true);

		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		celsiusSettingView = createUnitRow(inflater, "Celsius (\u00B0C)", AWUserSettingsTypes.WeatherUnit.Celsius);
		fahrenheitSettingView = createUnitRow(inflater, "Fahrenheit (\u00B0F)", AWUserSettingsTypes.WeatherUnit.Fahrenheit);

		return super.onCreateView(inflater, container, savedInstanceState);
	}

	private View createUnitRow(LayoutInflater inflater, String title, AWUserSettingsTypes.WeatherUnit unit){
		View unitView = inflater.inflate(R.layout.settings_list_item_check, null);
		((TextView)unitView.findViewById(R.id.settings_alerts_list_item_header)).setText(title);

		// The stored value is set before the listener is attached, so building the row stores
		// nothing.
		CheckBox unitCheck = (CheckBox)unitView.findViewById(R.id.settings_alerts_list_item_checkbox);
		unitCheck.setTag(unit);
		unitCheck.setChecked(unit == AWUserSettings.getWeatherUnitSetting());
		unitCheck.setOnCheckedChangeListener(unitChange);

		// Tapping the row chooses its unit.
		unitView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CheckBox check = (CheckBox)v.findViewById(R.id.settings_alerts_list_item_checkbox);
				check.setChecked(true);
			}
		});
		return unitView;
	}

	private CompoundButton.OnCheckedChangeListener unitChange = new CompoundButton.OnCheckedChangeListener(){
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
			AWUserSettingsTypes.WeatherUnit unit = (AWUserSettingsTypes.WeatherUnit)buttonView.getTag();

			// Only checking a row for a new unit stores it. Unchecking the chosen unit is undone by
			// the sync below, since one unit is always chosen.
			if(isChecked && unit != AWUserSettings.getWeatherUnitSetting()){
				AWLog.d("Changed weather unit setting: " + unit);
				try{
					JSONObject json = new JSONObject();
					json.put("unit", AWUserSettingsTypes.WeatherUnit.toString(unit));
					Analytics.trackEvent("Changed Weather Unit", json);
				}
				catch(JSONException e) {AWException.log(e);}

				AWUserSettings.setWeatherUnitSetting(unit);
			}
			updateViewForSavedUnit();
		}
	};

	//Syncs both rows with the stored unit
	private void updateViewForSavedUnit(){
		AWUserSettingsTypes.WeatherUnit unit = AWUserSettings.getWeatherUnitSetting();

		CheckBox celsiusCheck = ((CheckBox)celsiusSettingView.findViewById(R.id.settings_alerts_list_item_checkbox));
		celsiusCheck.setChecked(unit == AWUserSettingsTypes.WeatherUnit.Celsius);

		CheckBox fahrenheitCheck = ((CheckBox)fahrenheitSettingView.findViewById(R.id.settings_alerts_list_item_checkbox));
		fahrenheitCheck.setChecked(unit == AWUserSettingsTypes.WeatherUnit.Fahrenheit);
	}
}
