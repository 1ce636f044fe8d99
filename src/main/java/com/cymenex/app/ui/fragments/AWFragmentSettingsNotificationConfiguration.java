/*
 * Edits one notification setting: its enabled flag and a vibration pattern shown as a list of
 * vibrate-then-pause intervals. The setters must run before the view is made, since onCreateView
 * reads the setting, icon and title. The stored pattern alternates vibration and pause durations.
 * createVibrationIntervals splits it into pairs for the list adapter, and getVibrationDurations
 * joins the adapter's items back into one array, which drives the test vibration and is written
 * back in onStop. Add and edit dialogs return the parsed interval through
 * VibrationIntervalEditHandler callbacks.
 */
package com.cymenex.app.ui.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cymenex.android.R;
import com.cymenex.app.ui.SettingsVibrationIntervalArrayAdapter;
import com.cymenex.pebble.PebbleIO;
import com.cymenex.pebble.Vibration;
import com.cymenex.settings.AWUserSettings;
import com.cymenex.settings.AWUserSettingsTypes;
import com.cymenex.util.AWException;

import java.util.ArrayList;

public class AWFragmentSettingsNotificationConfiguration extends ListFragment
{
	private AWUserSettingsTypes.NotificationSettings.NotificationSetting notificationSetting;
	private int notificationIconId;
	private String title;

	private TextView testVibrationTextView;
	private ImageButton addVibrationButton;
	private CheckBox enabledCheckBox;

	private ListView listView;

	/**
	 * One vibration followed by a pause, both in milliseconds as the dialog hints say.
	 */
	public static class VibrationInterval
	{
		public int delay = 0;
		public int vibrationDuration = 0;

		/**
		 * Arguments come delay first, then duration.
		 */
		public VibrationInterval(int delay, int vibrationDuration)
		{
			this.vibrationDuration = vibrationDuration;
			this.delay = delay;
		}
	}

	public void setNotificationSetting(AWUserSettingsTypes.NotificationSettings.NotificationSetting notificationSetting)
	{
		this.notificationSetting = notificationSetting;
	}

	public void setNotificationIconId(int notificationIconId)
	{
		this.notificationIconId = notificationIconId;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public static AWFragmentSettingsNotificationConfiguration create()
	{
		AWFragmentSettingsNotificationConfiguration fragment = new AWFragmentSettingsNotificationConfiguration();
		// Kept across configuration changes, so the setting, icon and title given by the setters
		// are still there when the view is made again.
		fragment.setRetainInstance(true);

		return fragment;
	}

	/**
	 * Even indexes open a new interval's vibration and odd indexes fill its delay. For example,
	 * [100, 200, 300] gives (vibrate 100, pause 200) and (vibrate 300, pause 0).
	 */
	private ArrayList<VibrationInterval> createVibrationIntervals()
	{
		ArrayList<VibrationInterval> intervals = new ArrayList<VibrationInterval>();

		VibrationInterval curInterval = null;

		try
		{
			// Thrown so the catch logs it; the caller then gets an empty list.
			if (notificationSetting == null)
				throw new NullPointerException("notificationSetting == null");

			if (notificationSetting.vibrationPattern != null)
			{
				for (int i = 0; i < notificationSetting.vibrationPattern.length; i++)
				{
					if (curInterval == null)
					{
						curInterval = new VibrationInterval(0, notificationSetting.vibrationPattern[i]);
						intervals.add(curInterval);
					}
					else
					{
						curInterval.delay = notificationSetting.vibrationPattern[i];
						curInterval = null;
					}
				}
			}
		}
		catch (Exception e)
		{
			AWException.log(e);
		}

		return intervals;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.fragment_cymenex_settings_notification_configuration, null);

		enabledCheckBox = (CheckBox)rootView.findViewById(R.id.settings_notifications_enabled_checkbox);
		View enabledCell = rootView.findViewById(R.id.settings_notifications_enabled_cell);
		// Needs setNotificationSetting to have been called before the view is created.
		enabledCheckBox.setChecked(notificationSetting.enabled);
		// Attached after setChecked, so setting the initial state does not fire it.
		enabledCheckBox.setOnCheckedChangeListener(onEnabledChanged);

		enabledCell.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				enabledCheckBox.toggle();
			}
		});

		ImageView iconView = (ImageView)rootView.findViewById(R.id.settings_notifications_enabled_icon);
		iconView.setImageResource(notificationIconId);

		testVibrationTextView = (TextView) rootView.findViewById(R.id.settings_notification_config_test_vibration);
		addVibrationButton = (ImageButton) rootView.findViewById(R.id.addVibrationButton);
		listView = (ListView)rootView.findViewById(android.R.id.list);

		testVibrationTextView.setOnClickListener(onClickTestVibration);
		addVibrationButton.setOnClickListener(onClickAddVibration);

		SettingsVibrationIntervalArrayAdapter adapter = new SettingsVibrationIntervalArrayAdapter(getActivity(), createVibrationIntervals());
		listView.setAdapter(adapter);

		// Uses the title given through setTitle.
		getActivity().getActionBar().setTitle(title);

		return rootView;
	}

	@Override
	public void onStop()
	{
		// Saves whenever the fragment stops.
		syncToServer();
		super.onStop();
	}
	
	/**
	 * Writes the checkbox state and the rebuilt pattern into notificationSetting, then passes the
	 * object returned by getNotificationSettings back to setNotificationSettings.
	 */
	private void syncToServer()
	{
		notificationSetting.enabled = enabledCheckBox.isChecked();

		notificationSetting.vibrationPattern = getVibrationDurations();

		AWUserSettings.setNotificationSettings(AWUserSettings.getNotificationSettings());
	}

	private void showEditDialogForInterval(VibrationInterval oldInterval, final VibrationIntervalEditHandler handler)
	{
		helperForIntervalDialog("Edit Vibration", oldInterval, handler);
	}

	private void showDialogForNewInterval(final VibrationIntervalEditHandler handler)
	{
		// Starts from (0, 0), so both boxes open empty and show their hints.
		helperForIntervalDialog("Add Vibration", new VibrationInterval(0, 0), handler);
	}

	private void helperForIntervalDialog(String dialogTitle, final VibrationInterval oldVibrationInterval, final VibrationIntervalEditHandler handler)
	{
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
	
		alertDialog.setTitle(dialogTitle);

		LinearLayout layout = new LinearLayout(getActivity());
		layout.setOrientation(LinearLayout.VERTICAL);

		final EditText vibrationBox = new EditText(getActivity());
		vibrationBox.setInputType(InputType.TYPE_CLASS_NUMBER);
		vibrationBox.setHint("Vibration (milliseconds)");
		// A zero is left out so the hint shows instead of "0".
		if (oldVibrationInterval.vibrationDuration != 0)
			vibrationBox.setText(String.valueOf(oldVibrationInterval.vibrationDuration));

		layout.addView(vibrationBox);

		final EditText pauseBox = new EditText(getActivity());
		pauseBox.setHint("Pause (milliseconds)");
		pauseBox.setInputType(InputType.TYPE_CLASS_NUMBER);
		if (oldVibrationInterval.delay != 0)
			pauseBox.setText(String.valueOf(oldVibrationInterval.delay));

		layout.addView(pauseBox);

		alertDialog.setView(layout);

		// There is no cancel button; closing the dialog any other way drops the input.
		alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				String vibrationString = vibrationBox.getText().toString();
				String pauseString = pauseBox.getText().toString();
				// An empty field becomes 0. A number too long for an int is dropped, as on Cancel.
				try
				{
					// Pause goes first to match the constructor, e.g. vibration "250" with an
					// empty pause gives delay 0 and duration 250.
					VibrationInterval newInterval = new VibrationInterval(
							pauseString != null && !pauseString.equals("") ? Integer.valueOf(pauseString) : 0,
							vibrationString != null && !vibrationString.equals("") ? Integer.valueOf(vibrationString) : 0
					);
					handler.onDialogDismiss(newInterval);
				}
				catch (NumberFormatException e)
				{
				}

				InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(pauseBox.getWindowToken(), 0);
			}
		});
	
		// The dialog's window asks for the keyboard, so the keyboard goes with the dialog however
		// it is closed.
		alertDialog.show().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	
		vibrationBox.requestFocus();
	}


	/**
	 * Called only on OK, and only when both fields parse.
	 */
	public interface VibrationIntervalEditHandler
	{
		public void onDialogDismiss(VibrationInterval newValue);
	}

	/**
	 * The edited interval replaces the item at the tapped position; unlike adding, a zero
	 * vibration is accepted here.
	 */
	@Override
	public void onListItemClick(ListView l, View v, final int position, long id) 
	{
	   super.onListItemClick(l, v, position, id);

		final SettingsVibrationIntervalArrayAdapter adapter = (SettingsVibrationIntervalArrayAdapter)listView.getAdapter();
		VibrationInterval oldInterval = adapter.getItem(position);
		showEditDialogForInterval(oldInterval, new VibrationIntervalEditHandler()
		{
			public void onDialogDismiss(VibrationInterval newInterval)
			{
				adapter.updateItem(newInterval, position);
			}
		});
	}

	private View.OnClickListener onClickAddVibration = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			showDialogForNewInterval(new VibrationIntervalEditHandler()
			{
				public void onDialogDismiss(VibrationInterval vibrationInterval)
				{
					SettingsVibrationIntervalArrayAdapter adapter = (SettingsVibrationIntervalArrayAdapter)listView.getAdapter();

					// An interval with no vibration is not added.
					if (vibrationInterval.vibrationDuration != 0)
						adapter.add(vibrationInterval);
				}
			});
		}
	};

	private View.OnClickListener onClickTestVibration = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			// Launches the watch app, then plays the list as it stands now rather than the saved
			// pattern.
			PebbleIO.launchWatchApp(getActivity());
			Vibration.doVibration(getActivity(), getVibrationDurations());
		}
	};

	/**
	 * Joins intervals as vibration, pause, vibration and so on, dropping the last pause. For
	 * example, (100, 200) and (300, 400) give 2*2-1 = 3 slots: [100, 200, 300]. One interval gives
	 * just its vibration.
	 */
	private Integer[] getVibrationDurations()
	{
		SettingsVibrationIntervalArrayAdapter adapter = (SettingsVibrationIntervalArrayAdapter)listView.getAdapter();
		ArrayList<VibrationInterval> intervals = adapter.getItems();
		Integer[] durations;

		if (intervals.size() == 0)
			durations = new Integer[0];
		else
		{
			int numDurations = (intervals.size()*2)-1;
			durations = new Integer[numDurations];

			int count = 0;

			for (VibrationInterval interval: intervals)
			{
				durations[count++] = Integer.valueOf(interval.vibrationDuration);

				// On the last interval count already equals numDurations, so its pause is skipped.
				if (count < numDurations)
					durations[count++] = Integer.valueOf(interval.delay);
			}
		}

		return durations;
	}

	/**
	 * The call's result is discarded; the checked state itself is saved only by syncToServer.
	 */
	private CompoundButton.OnCheckedChangeListener onEnabledChanged = new CompoundButton.OnCheckedChangeListener()
	{
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
		{
			AWUserSettings.getNotificationSettings();
		}
	};
}
