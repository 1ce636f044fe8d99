/*
 * Lists calendars as checkable rows, one per entry of a map from calendar ID to name, and keeps
 * the checked IDs in a set. The constructor seeds that set from the caller's list and the stored
 * filter mode, and row and checkbox clicks add or remove IDs. getView binds each checkbox from the
 * set, and getCalendarSettings turns it into new FilterSettings for the caller to save.
 */
package com.cymenex.app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.cymenex.android.R;
import com.cymenex.settings.AWUserSettings;
import com.cymenex.settings.AWUserSettingsTypes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class SettingsCalendarsListArrayAdapter extends ArrayAdapter<String> {
    private HashMap<String, String> calendars;
    /**
     * Built from the same unchanged map's keySet as the adapter's items, so position i in both
     * names the same calendar.
     */
    private ArrayList<String> calendarIDs;
    private HashSet<String> selectedCalendarIDs;

    public SettingsCalendarsListArrayAdapter(Context context, HashMap<String, String> calendars, ArrayList<String> selected) {
        super(context,
                R.layout.settings_list_item_icon_check,
                new ArrayList<String>(calendars.keySet()));

        calendarIDs = new ArrayList<String>(calendars.keySet());
        this.calendars = calendars;
        // Copied, so toggling rows never changes the caller's list. A stored AllowAll or AllowNone
        // starts the selection with every calendar or none.
        selectedCalendarIDs = new HashSet<String>(selected);
        AWUserSettingsTypes.FilterMode storedMode = AWUserSettings.getCalendarSettings().mode;
        if (storedMode == AWUserSettingsTypes.FilterMode.AllowAll) {
            selectedCalendarIDs.addAll(calendarIDs);
        } else if (storedMode == AWUserSettingsTypes.FilterMode.AllowNone) {
            selectedCalendarIDs.clear();
        }
    }

    /**
     * The mode follows the selection size: none selected gives AllowNone with an empty whitelist,
     * all gives AllowAll, and anything between gives Whitelist. For example, 4 calendars with 2
     * checked gives a Whitelist of those 2. The AllowAll test compares counts, not members.
     */
    public AWUserSettingsTypes.FilterSettings getCalendarSettings() {
        AWUserSettingsTypes.FilterSettings newCalendarSettings = new AWUserSettingsTypes.FilterSettings();
        if (selectedCalendarIDs.isEmpty()) {
            newCalendarSettings.mode = AWUserSettingsTypes.FilterMode.AllowNone;
            newCalendarSettings.whitelist = new ArrayList<String>();
        } else if (selectedCalendarIDs.size() == calendarIDs.size()) {
            newCalendarSettings.mode = AWUserSettingsTypes.FilterMode.AllowAll;
            newCalendarSettings.whitelist = new ArrayList<String>(selectedCalendarIDs);
        } else {
            newCalendarSettings.mode = AWUserSettingsTypes.FilterMode.Whitelist;
            newCalendarSettings.whitelist = new ArrayList<String>(selectedCalendarIDs);
        }
        return newCalendarSettings;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final String calendarID = calendarIDs.get(position);
        final String calendarName = calendars.get(calendarID);
        // A recycled row is rebound in place; its views are looked up again each time.
        View row = convertView;

        if (row == null) {
            LayoutInflater inflater = LayoutInflater.from(this.getContext());
            row = inflater.inflate(R.layout.settings_list_item_icon_check, parent, false);
        }

        TextView calendarText = (TextView) row.findViewById(R.id.settings_alerts_list_item_header);
        calendarText.setText(calendarName);

        ImageView calendarImage = (ImageView) row.findViewById(R.id.settings_alerts_list_item_icon);
        calendarImage.setImageResource(R.drawable.ic_calendar_large);

        final CheckBox calendarCheck = (CheckBox) row.findViewById(R.id.settings_alerts_list_item_checkbox);
        AWUserSettingsTypes.FilterSettings calendarSettings = getCalendarSettings();
        // The mode comes from the selection, which starts from the stored mode (see the
        // constructor) and then holds the user's choices, so binding a row again keeps them.
        switch (calendarSettings.mode) {
            case AllowAll:
                calendarCheck.setChecked(true);
                selectedCalendarIDs.add(calendarID);
                break;
            case AllowNone:
                calendarCheck.setChecked(false);
                selectedCalendarIDs.remove(calendarID);
                break;
            case Whitelist:
                if (selectedCalendarIDs.contains(calendarID)) {
                    calendarCheck.setChecked(true);
                } else {
                    calendarCheck.setChecked(false);
                }
                break;
            default:
                break;
        }

        // Listeners are set on every bind because a recycled row may now show another calendar;
        // each captures this row's calendarID. A tap on the row toggles the checkbox by hand, then
        // records the new state.
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox check = (CheckBox) v.findViewById(R.id.settings_alerts_list_item_checkbox);
                check.toggle();
                if (check.isChecked()) {
                    selectedCalendarIDs.add(calendarID);
                } else {
                    selectedCalendarIDs.remove(calendarID);
                }
            }
        });

        // By the time this runs the checkbox has already toggled itself, so isChecked is the new
        // state.
        calendarCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox check = (CheckBox) v ;
                if (check.isChecked()) {
                    selectedCalendarIDs.add(calendarID);
                } else {
                    selectedCalendarIDs.remove(calendarID);
                }
            }
        });

        return row;
    }
}
