/*
 * Base class for settings lists whose data may arrive later. It puts a large spinner in the parent
 * of the list view and listens for a local broadcast whose action is passed to the constructor. It
 * calls the subclass's createListView once when the view is made and again on each broadcast. The
 * receiver is registered in onViewCreated and removed in onDestroyView along with the spinner.
 */
package com.cymenex.app.ui.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.cymenex.android.R;

public abstract class AWFragmentSettingsLoadingList extends ListFragment
{
	ProgressBar progressBar;

	/**
	 * Rebuilds the list on each matching broadcast, only while registered between onViewCreated
	 * and onDestroyView.
	 */
	BroadcastReceiver receivedSettingsBroadcaseReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			createListView();
		}
	};
	
	private String dataReadyNotifcationString;
	
	AWFragmentSettingsLoadingList(String dataReadyNotifcationString)
	{
		this.dataReadyNotifcationString = dataReadyNotifcationString;
	}

	protected abstract boolean isDataReady();

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		progressBar = new ProgressBar(getActivity(), null, android.R.attr.progressBarStyleLarge);
		progressBar.setIndeterminate(true);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT
		);

		// The params are RelativeLayout ones that center the spinner in the parent holding the
		// list view.
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		ViewGroup group = ((ViewGroup) view.getParent());

		group.addView(progressBar, params);

		getListView().setDivider(this.getResources().getDrawable(R.color.settings_divider_color));
		getListView().setDividerHeight(2);

		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receivedSettingsBroadcaseReceiver, new IntentFilter(dataReadyNotifcationString));

		// Also called right away, so data that is already there shows without waiting for a
		// broadcast.
		createListView();
	}

	@Override
	public void onDestroyView()
	{
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receivedSettingsBroadcaseReceiver);
		// The spinner went into the shared parent, so it leaves with this view.
		((ViewGroup) progressBar.getParent()).removeView(progressBar);
		super.onDestroyView();
	}

	/**
	 * May run many times, once at view creation and once per broadcast.
	 */
	protected abstract void createListView();
}
