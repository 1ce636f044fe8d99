/*
 * Builds the SMS settings menu. Once AWUserSettings reports that its settings have arrived,
 * createListView lists three icon rows that each slide in a different settings screen; until then
 * only the progress bar shows. Unlike the alerts screen, each target fragment is created once,
 * when the list is built, and the same instance is reused on every tap of its row.
 */
package com.cymenex.app.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cymenex.android.R;
import com.cymenex.settings.AWUserSettings;
import com.commonsware.cwac.merge.MergeAdapter;

public class AWFragmentSettingsSMS extends AWFragmentSettingsLoadingList {

	public static AWFragmentSettingsSMS create() {
		return new AWFragmentSettingsSMS();
	}

	public AWFragmentSettingsSMS() {
		// Passes the settings-received broadcast name to the base list class, matching the
		// isDataReady flag below.
		super(AWUserSettings.SETTINGS_RECEIVED_BROADCAST);
	}

	@Override
	protected boolean isDataReady() {
		return AWUserSettings.settingsReceived;
	}

	/**
	 * Inflates an icon row with a title. A tap replaces the settings container with the supplied
	 * fragment, using slide animations and a back stack entry.
	 */
	protected void addRow(LayoutInflater inflater, MergeAdapter mergeAdapter,
			String title, final int iconId, final Fragment onClickFragment) {
		View notificationSettingView = inflater.inflate(
				R.layout.settings_list_item_icon, null);
		TextView notificationSettingText = (TextView) notificationSettingView
				.findViewById(R.id.settings_alerts_list_item_header);
		notificationSettingText.setText(title);
		ImageView notificationSettingIcon = (ImageView) notificationSettingView
				.findViewById(R.id.settings_alerts_list_item_icon);
		notificationSettingIcon.setImageResource(iconId);
		final FragmentActivity activity = getActivity();
		notificationSettingView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FragmentManager fm = activity.getSupportFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();
				ft.setCustomAnimations(R.anim.slide_left_on,
						R.anim.slide_left_off, R.anim.slide_right_on,
						R.anim.slide_right_off);
				ft.addToBackStack(null);
				// The same fragment instance passed to addRow is reused on each tap. A new one
				// exists only after createListView runs again.
				ft.replace(R.id.settings_activity_container, onClickFragment);
				ft.commit();
			}
		});

		mergeAdapter.addView(notificationSettingView);
	}

	@Override
	protected void createListView() {

		LayoutInflater inflater = getActivity().getLayoutInflater();
		MergeAdapter mergeAdapter = new MergeAdapter() {
			@Override
			public boolean areAllItemsEnabled() {
				return true;
			}
		};

		// When settings have not arrived, the adapter stays empty and only the progress bar is
		// visible.
		if (isDataReady()) {

			addRow(inflater, mergeAdapter, "Outbound Messages",
					R.drawable.ic_sms_large,
					AWFragmentSettingsSMSMessages.create());
			addRow(inflater, mergeAdapter, "Replies", R.drawable.ic_sms_large,
					AWFragmentSettingsSMSReplies.create());
			addRow(inflater, mergeAdapter, "Help Us Improve!",
					R.drawable.ic_help_us_improve_large,
					AWFragmentSettingsUploadSMS.create());
			progressBar.setVisibility(View.GONE);
		} else {
			progressBar.setVisibility(View.VISIBLE);
		}

		setListAdapter(mergeAdapter);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Keeps this fragment instance across activity re-creation.
		setRetainInstance(true);
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = super.onCreateView(inflater, container,
				savedInstanceState);
		rootView.setBackgroundResource(R.color.settings_background_color);
		// Sets both the action bar title and its small SMS icon whenever the view is created.
		getActivity().getActionBar().setTitle("SMS");
		getActivity().getActionBar().setIcon(R.drawable.ic_sms_small);
		return rootView;
	}

}
