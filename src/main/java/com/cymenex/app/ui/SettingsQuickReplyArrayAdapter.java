/*
 * Backs an editable list of quick-reply strings that supports adding, replacing and deleting
 * entries and gives each row a stable id. Its own copy, storedObjects, is the data getItem and
 * getCount use, and every change rebuilds mIdMap from it and then redraws. Each row's delete
 * button removes its entry at once.
 */
package com.cymenex.app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.cymenex.android.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SettingsQuickReplyArrayAdapter extends ArrayAdapter<String> {
	private ArrayList<String> storedObjects;
	
	final int INVALID_ID = -1;
	/**
	 * Maps each string to its index in storedObjects; rebuilt after every add, update and remove
	 * so ids follow the current order.
	 */
	HashMap<String, Integer> mIdMap = new HashMap<String, Integer>();
	 
	private void updateIDMap()
	{
		mIdMap.clear();
		for (int i = 0; i < storedObjects.size(); ++i)
		    mIdMap.put(storedObjects.get(i), i);
	}
	
	public String getItem(int position)
	{
		return storedObjects.get(position);
	}
	
	/**
	 * Replaces ArrayAdapter.add, so the entry goes to storedObjects rather than to the list passed
	 * to super.
	 */
	public void add(String newItem)
	{
		storedObjects.add(newItem);
		updateIDMap();
		notifyDataSetChanged();
	}
	
	public int getCount()
	{
		return storedObjects.size();
	}
	
	public void updateItem(String newItem, int position)
	{
		storedObjects.set(position, newItem);
		updateIDMap();
		notifyDataSetChanged();
	}
	
	/**
	 * Removes by index; this overload is separate from ArrayAdapter.remove(Object).
	 */
	public void remove(int position)
	{
		storedObjects.remove(position);
		updateIDMap();
		notifyDataSetChanged();
	}
	
	public ArrayList<String> getItems()
	{
		// Returns the internal list itself, not a copy.
		return storedObjects;
	}
	
	@Override
	public long getItemId(int position) {
		// Positions outside the map give -1 instead of failing on the lookup.
		if (position < 0 || position >= mIdMap.size()) {
	      return INVALID_ID;
		}
		String item = getItem(position);
		return mIdMap.get(item);
	}
		
	@Override
	public boolean hasStableIds() {
	    return true;
	}
	
	public SettingsQuickReplyArrayAdapter(Context context, List<String> aObjects) {
	    // Resource 0 is never inflated, since getView inflates its own layout.
	    super(context, 0, aObjects);
	 
	    // Copying means adding and removing here leaves the caller's list unchanged.
	    storedObjects = new ArrayList<String>(aObjects);
	    updateIDMap();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) 
	{
	    // Check if an existing view is being reused, otherwise inflate the view
	    View row = convertView;
	    if (row == null) {
	      // Inflate XML layout for each row
	      LayoutInflater inflater = LayoutInflater.from(getContext());
	      row = inflater.inflate(R.layout.settings_list_settings_quickreply, parent, false);
	    }
	    
	    TextView textView = (TextView) row.findViewById(R.id.quickReplyTextView);
	    textView.setText(getItem(position));
	    
	    ImageButton deleteButton = (ImageButton) row.findViewById(R.id.quickReplyDeleteButton);
	    deleteButton.setOnClickListener(new OnClickListener()
	    {
	    	public void onClick(View view)
	    	{
	    		// Uses the position captured at bind time; the redraw after removal rebinds every
	    		// row, so later rows pick up their new positions.
	    		remove(position);
	    	}
	    });
	    
	    return row;
	  }
}
