/*
 * Calendar picker that lists every calendar by friendly name, with its enabled state taken from
 * the stored whitelist. The list is built once in onCreateView inside a MergeAdapter. On stop, the
 * adapter's whitelist is compared with the stored one and saved only if it differs. Each save logs
 * the number of enabled calendars and the size change.
 */
package com.cymenex.app.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cymenex.android.R;
import com.cymenex.app.ui.SettingsCalendarsListArrayAdapter;
import com.cymenex.settings.AWUserSettings;
import com.cymenex.settings.AWUserSettingsTypes;
import com.cymenex.util.AWException;
import com.cymenex.util.Analytics;
import com.commonsware.cwac.merge.MergeAdapter;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class AWFragmentSettingsCalendarList extends ListFragment 
{

	
	private SettingsCalendarsListArrayAdapter calendarsArrayAdapter;

	public static AWFragmentSettingsCalendarList create() {
		return new AWFragmentSettingsCalendarList();
	}
	
	public void setTitle() {
		this.getActivity().getActionBar().setTitle("Calendars");
	}
	
	private void createListView()
	{
		LayoutInflater layoutInflater = this.getActivity().getLayoutInflater();
		
		// The override reports every row as enabled.
		MergeAdapter mergeAdapter = new MergeAdapter() {
			public boolean areAllItemsEnabled() {
				return true;}
		};
			
		calendarsArrayAdapter = new SettingsCalendarsListArrayAdapter(getActivity(), AWUserSettings.calendarFriendlyNames, AWUserSettings.getCalendarSettings().whitelist);
		
        mergeAdapter.addAdapter(calendarsArrayAdapter);
		
		setListAdapter(mergeAdapter);
	}
	

	
	@Override
	public void onStop()
	{
		// The stored whitelist is read before saving, so it still holds the previous selection for
		// the comparison.
		ArrayList<String> oldList = AWUserSettings.getCalendarSettings().whitelist;
		
		AWUserSettingsTypes.FilterSettings newSettings = calendarsArrayAdapter.getCalendarSettings();
		// A change is either a different size or an old entry missing from the new list. For old
		// [A,B] and new [A,C], the sizes match but B is missing, so changed is true.
		boolean changed = oldList.size()!= newSettings.whitelist.size();
		for (String entry : oldList) {
			if (!newSettings.whitelist.contains(entry)) {
				changed = true;
			}
		}

		if (changed) {
			AWUserSettings.setCalendarSettings(newSettings);
			JSONObject json = new JSONObject();
			try {
				json.put("num_enabled_calendars", newSettings.whitelist.size());
				// Positive when calendars were enabled: going from 2 to 4 gives 2.
				json.put("change_count", newSettings.whitelist.size() - oldList.size());	
			} catch (JSONException e) { AWException.log(e); }
			Analytics.trackEvent("Updated Enabled Calendars", json);
		}
		super.onStop();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
		Bundle savedInstanceState) {
		
		View rootView = super.onCreateView(inflater, container, savedInstanceState);
		// set the settings background color
		rootView.setBackgroundResource(R.color.settings_background_color);
	    // Built here, before onViewCreated and onStop, so calendarsArrayAdapter is set whenever
	    // onStop reads it.
	    createListView();
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		getListView().setDivider(getResources().getDrawable(R.color.settings_divider_color));
		// The divider is 2 pixels high, drawn with the settings divider colour.
		getListView().setDividerHeight(2);
		setTitle();
	}
	
 }
