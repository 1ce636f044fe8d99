/*
 * Shows an editable list of vibration intervals, each row giving a vibration duration and a delay
 * in milliseconds, with a button that deletes the row. The adapter keeps its own copy of the
 * intervals in storedObjects and overrides getItem, getCount and add to use it. add, updateItem
 * and remove(int) each change that copy and then call notifyDataSetChanged to redraw, and getItems
 * hands the same list back to the caller.
 */
package com.cymenex.app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.cymenex.android.R;
import com.cymenex.app.ui.fragments.AWFragmentSettingsNotificationConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SettingsVibrationIntervalArrayAdapter
        extends ArrayAdapter<AWFragmentSettingsNotificationConfiguration.VibrationInterval> {

    HashMap<AWFragmentSettingsNotificationConfiguration.VibrationInterval, Integer> mIdMap = new HashMap<>();

    /**
     * The list that is actually shown; the list given to super is not read by the overridden
     * methods.
     */
    private ArrayList<AWFragmentSettingsNotificationConfiguration.VibrationInterval> storedObjects;
    final int INVALID_ID = -1;

    public SettingsVibrationIntervalArrayAdapter(Context context,
                                                 List<AWFragmentSettingsNotificationConfiguration.VibrationInterval> aObjects) {
        super(context, 0, aObjects);
        // A copy, so edits made through this adapter and later edits to the caller's list do not
        // reach each other.
        storedObjects = new ArrayList<>(aObjects);
    }

    @Override
    public AWFragmentSettingsNotificationConfiguration.VibrationInterval getItem(int position) {
        return storedObjects.get(position);
    }

    @Override
    public void add(AWFragmentSettingsNotificationConfiguration.VibrationInterval newItem) {
        storedObjects.add(newItem);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return storedObjects.size();
    }

    public void updateItem(AWFragmentSettingsNotificationConfiguration.VibrationInterval interval, int position) {
        // position must lie in 0..getCount()-1, or ArrayList.set throws IndexOutOfBoundsException.
        storedObjects.set(position, interval);
        notifyDataSetChanged();
    }

    /**
     * Overloads ArrayAdapter.remove(T) with removal by index; the items after it move down by one.
     */
    public void remove(int position) {
        storedObjects.remove(position);
        notifyDataSetChanged();
    }

    public ArrayList<AWFragmentSettingsNotificationConfiguration.VibrationInterval> getItems() {
        // Returns the live list, so changes a caller makes to it are not redrawn until
        // notifyDataSetChanged is called.
        return storedObjects;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = LayoutInflater.from(getContext());
        View row = convertView;
        if (row == null) {
            row = inflater.inflate(R.layout.settings_list_vibration_interval, parent, false);
        }

        AWFragmentSettingsNotificationConfiguration.VibrationInterval vibrationInterval = getItem(position);

        TextView vibrationTimeView = (TextView) row.findViewById(R.id.settings_vibration_interval_vibration_time);
        TextView delayView = (TextView) row.findViewById(R.id.settings_vibration_interval_delay_time);

        // Example: an interval with vibrationDuration 250 and delay 500 shows "250ms" and "500ms".
        vibrationTimeView.setText(String.valueOf(vibrationInterval.vibrationDuration) + "ms");
        delayView.setText(String.valueOf(vibrationInterval.delay) + "ms");

        ImageButton deleteButton = (ImageButton) row.findViewById(R.id.settings_vibration_remove_button);

        // The listener is set again on every bind, so a recycled row deletes the position it
        // showed when getView last ran for it.
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                remove(position);
            }
        });

        return row;
    }
}
