/*
 * Lists email labels with a check box each, keeps the set of checked label names, and offers a
 * Filter that narrows the shown labels by text. fullLabelsList holds every label,
 * displayedLabelsList the ones currently shown and selectedLabels the checked names. getView,
 * getCount and getItem all read the displayed list, and check changes look up a label by its
 * position in that same list. Because selection is kept by name, labels stay checked while they
 * are filtered out of view.
 */
package com.cymenex.app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.cymenex.android.R;

import java.util.ArrayList;
import java.util.HashSet;

public class SettingsEmailLabelsListArrayAdapter extends ArrayAdapter<String> implements Filterable {
	private ArrayList<String> fullLabelsList;
	private ArrayList<String> displayedLabelsList;
	private HashSet<String> selectedLabels;

	public SettingsEmailLabelsListArrayAdapter(Context ctx, ArrayList<String> values, ArrayList<String> selected) {
		super(ctx, R.layout.settings_list_item_icon_check, values);
		// The displayed list starts as the caller's list itself while the full list is a copy, so
		// replacing the displayed list during filtering never loses labels.
		this.displayedLabelsList = values;
		this.fullLabelsList = new ArrayList<String>(values);
		// A set holds each name once, so a label given twice in selected is stored once.
		this.selectedLabels = new HashSet<String>(selected);
	}
	public ArrayList<String> getSelectedLabels() {
		// Returns a copy, so callers can't change the selection; its order follows the HashSet,
		// not the list.
		return new ArrayList<String>(this.selectedLabels);
	}
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		String labelName = displayedLabelsList.get(position);
		View row = convertView;

		if (row == null) {
			LayoutInflater inflater = LayoutInflater.from(getContext());
			row = inflater.inflate(R.layout.settings_list_item_check, parent, false);
		}
		TextView labelText = (TextView)row.findViewById(R.id.settings_alerts_list_item_header);
		labelText.setText(labelName);
		CheckBox labelCheck = (CheckBox)row.findViewById(R.id.settings_alerts_list_item_checkbox);
		// The tag holds the row's position so the shared checkChange listener can find the label
		// it belongs to.
		labelCheck.setTag(position);
		if (selectedLabels.contains(labelName)) {
			labelCheck.setChecked(true);
		}
		else {
			labelCheck.setChecked(false);
		}
		labelCheck.setOnCheckedChangeListener(checkChange); 
		row.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				CheckBox check = (CheckBox) v.findViewById(R.id.settings_alerts_list_item_checkbox);
				check.toggle();
			}
		});
		return row;
	}
	@Override
	public int getCount() {
		return displayedLabelsList.size();
	}
	@Override
	public String getItem(int position) {
		return displayedLabelsList.get(position);
	}
	private OnCheckedChangeListener checkChange = new OnCheckedChangeListener() {

		public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {
			// An Integer's hashCode is its int value, so this is the position stored in the tag.
			int pos = ((Integer)buttonView.getTag()).hashCode();
			String labelName = displayedLabelsList.get(pos);
			if (isChecked)
				selectedLabels.add(labelName);
			else selectedLabels.remove(labelName);
		}
	};
	public Filter getFilter() {
		return new Filter()
		{
			protected void publishResults(CharSequence constraint, FilterResults results) {
				// Swapping the displayed list and redrawing updates rows, count and items
				// together; Filter calls this on the UI thread.
				displayedLabelsList = (ArrayList<String>) results.values;
				notifyDataSetChanged();
			}
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults results = new FilterResults();
				// Matching is a case-insensitive substring test, so "wo" matches both "Work" and
				// "Homework"; Filter runs this on a worker thread.
				if(constraint != null && constraint.length() != 0)
				{
					ArrayList<String> filterLabels = new ArrayList<String>();
					for (String label : fullLabelsList)
					{
						if (label.toLowerCase().contains(constraint.toString().toLowerCase()))
							filterLabels.add(label);
					}
					results.values = filterLabels;
					results.count = filterLabels.size();
				}
				else {
					// A null or empty constraint shows every label again.
					results.values = fullLabelsList;
					results.count = fullLabelsList.size();
				}
				return results;
			}
		};    
	}
}
