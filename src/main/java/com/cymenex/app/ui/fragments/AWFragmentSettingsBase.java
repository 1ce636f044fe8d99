/*
 * Abstract base for settings screens that wait on data. It adds a large indeterminate spinner,
 * centred, to the parent of the fragment's view. It also redraws the screen whenever a local
 * broadcast arrives whose action was given to the constructor. Subclasses supply updateViews,
 * which runs once as soon as the view exists and again on every such broadcast. The receiver is
 * registered in onViewCreated and removed in onDestroyView, so broadcasts only reach a fragment
 * that has a view.
 */
package com.cymenex.app.ui.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

public abstract class AWFragmentSettingsBase extends Fragment {
	
	ProgressBar progressBar;
	
	private String dataReadyNotifcationString;
	
	/**
	 * Refreshes the subclass's views on each matching local broadcast.
	 */
	BroadcastReceiver receivedSettingsBroadcaseReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateViews();
		}
	};
	
	protected abstract boolean isDataReady();
	
	protected abstract void updateViews();
	
	AWFragmentSettingsBase (String notificationString) {
		super();
		dataReadyNotifcationString = notificationString;
	}
	
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view,  savedInstanceState);
		
		// A new spinner is built on every view creation, so a subclass hides or shows it in
		// updateViews.
		progressBar = new ProgressBar(this.getActivity(), null, android.R.attr.progressBarStyleLarge);
		progressBar.setIndeterminate(true);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, 
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        
        // The fragment's view must already be attached to a ViewGroup here. CENTER_IN_PARENT only
        // takes effect when that parent is a RelativeLayout.
        ViewGroup parent = (ViewGroup)view.getParent();
        parent.addView(progressBar, params);


		
		// Matches only intents whose action equals the string passed to the constructor.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receivedSettingsBroadcaseReceiver, 
			      new IntentFilter(dataReadyNotifcationString));
		
		// Draws the current state right away, which covers data that arrived before the receiver
		// was registered.
		updateViews();
	}
	
	public void onDestroyView() {
		// Unregisters before the view goes away, so updateViews never runs against a torn-down
		// view.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receivedSettingsBroadcaseReceiver);
		super.onDestroyView();
	}
	
}
