/*
 * Builds the alerts settings screen as one scrolling list: a row per message source that opens
 * that source's configuration screen, a do-not-disturb block with an enable checkbox and start and
 * end time rows, and a general "silence when unlocked" checkbox. createListView fills a
 * MergeAdapter only once AWUserSettings reports that its settings have arrived; otherwise it shows
 * the progress bar over an empty list. Every edit is written straight back through AWUserSettings
 * or AWSettings. The three do-not-disturb label fields are shared by createListView, the time
 * picker callback and the text refresher.
 */
package com.cymenex.app.ui.fragments;

import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.cymenex.android.R;
import com.cymenex.app.AWTutorial;
import com.cymenex.settings.AWSettings;
import com.cymenex.settings.AWUserSettings;
import com.cymenex.settings.AWUserSettingsTypes;
import com.cymenex.util.Analytics;
import com.commonsware.cwac.merge.MergeAdapter;

import org.json.JSONObject;

public class AWFragmentSettingsNotifications extends
		AWFragmentSettingsLoadingList {

	public static AWFragmentSettingsNotifications create() {
		return new AWFragmentSettingsNotifications();
	}

	public AWFragmentSettingsNotifications() {
		// Passes the settings-received broadcast name to the base list class, which pairs with the
		// isDataReady check below.
		super(AWUserSettings.SETTINGS_RECEIVED_BROADCAST);
	}

	@Override
	protected boolean isDataReady() {
		// Static flag on AWUserSettings. createListView reads it to choose between building the
		// rows and showing the progress bar.
		return AWUserSettings.settingsReceived;
	}

	/**
	 * Inflates one icon row with the given title. A tap builds a fresh configuration fragment that
	 * carries this same setting object, icon and title, then swaps it into the settings container.
	 */
	protected void addRow(LayoutInflater inflater, MergeAdapter mergeAdapter,
			final String title,
			final AWUserSettingsTypes.NotificationSettings.NotificationSetting notificationSetting,
			final int iconId) {
		View notificationSettingView = inflater.inflate(
				R.layout.settings_list_item_icon, null);
		TextView notificationSettingText = (TextView) notificationSettingView
				.findViewById(R.id.settings_alerts_list_item_header);
		notificationSettingText.setText(title);
		ImageView notificationSettingIcon = (ImageView) notificationSettingView
				.findViewById(R.id.settings_alerts_list_item_icon);
		notificationSettingIcon.setImageResource(iconId);
		// The activity is captured when the row is built, and the click handler uses this
		// reference rather than calling getActivity at tap time.
		final FragmentActivity activity = getActivity();
		notificationSettingView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FragmentManager fm = activity.getSupportFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();
				AWFragmentSettingsNotificationConfiguration fragment = AWFragmentSettingsNotificationConfiguration
						.create();
				fragment.setNotificationSetting(notificationSetting);
				fragment.setNotificationIconId(iconId);
				fragment.setTitle(title);
				// The four animations are enter and exit for this transaction, then the pair
				// played in reverse when the back stack pops.
				ft.setCustomAnimations(R.anim.slide_left_on,
						R.anim.slide_left_off, R.anim.slide_right_on,
						R.anim.slide_right_off);
				// Adding to the back stack lets the back button return from the configuration
				// screen to this list.
				ft.addToBackStack(null);
				ft.replace(R.id.settings_activity_container, fragment);
				ft.commit();
			}
		});

		mergeAdapter.addView(notificationSettingView);
	}

	/**
	 * Assigned only in createListView when data is ready, and rewritten by
	 * updateDoNotDisturbTextViews. They stay null until the list has been built with settings
	 * present.
	 */
	private TextView doNotDisturbSubLabel;
	private TextView startTimeLabel;
	private TextView endTimeLabel;

	/**
	 * Turns a 24-hour time into 12-hour text with an AM/PM suffix and no space. For example, 13,5
	 * gives "1:05PM", 0,30 gives "12:30AM" and 12,0 gives "12:00PM".
	 */
	private String formatTimeText(int rawHour, int minute) {
		String amPm = "AM";
		if (rawHour >= 12) {
			amPm = "PM";
			rawHour = rawHour - 12;
		}
		// 12-hour clock shows midnight and noon as 12
		if (rawHour == 0) {
			rawHour = 12;
		}

		// Only the minutes are zero-padded: 7 becomes "07", while the hour is never padded
		// ("9:07AM").
		String paddedMinutes = "";
		if (minute < 10) {
			paddedMinutes = "0";
		}
		return String.valueOf(rawHour) + ":" + paddedMinutes
				+ String.valueOf(minute) + amPm;
	}

	/**
	 * Writes the combined "start - end" sub-label and the two separate start and end labels. The
	 * three label fields must already be assigned.
	 */
	private void updateDoNotDisturbTextViews(
			AWUserSettingsTypes.NotificationSettings.DoNotDisturb doNotDisturb) {
		String startTimeText = formatTimeText(doNotDisturb.startHour,
				doNotDisturb.startMinute);
		String endTimeText = formatTimeText(doNotDisturb.endHour,
				doNotDisturb.endMinute);
		String allTimeText = startTimeText + " - " + endTimeText;
		doNotDisturbSubLabel.setText(allTimeText);
		startTimeLabel.setText("Start Time: "
				+ formatTimeText(doNotDisturb.startHour,
						doNotDisturb.startMinute));
		endTimeLabel.setText("End Time: "
				+ formatTimeText(doNotDisturb.endHour, doNotDisturb.endMinute));
	}

	/**
	 * startTime selects which hour and minute pair seeds the dialog and which pair receives the
	 * picked value.
	 */
	private void showTimePicker(
			final AWUserSettingsTypes.NotificationSettings.DoNotDisturb doNotDisturb,
			final boolean startTime) {
		int defaultHour;
		if (startTime) {
			defaultHour = doNotDisturb.startHour;
		} else {
			defaultHour = doNotDisturb.endHour;
		}
		int defaultMinute;
		if (startTime) {
			defaultMinute = doNotDisturb.startMinute;
		} else {
			defaultMinute = doNotDisturb.endMinute;
		}
		TimePickerDialog.OnTimeSetListener timePickerListener = new TimePickerDialog.OnTimeSetListener() {

			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				if (startTime) {
					doNotDisturb.startHour = hourOfDay;
					doNotDisturb.startMinute = minute;
				} else {
					doNotDisturb.endHour = hourOfDay;
					doNotDisturb.endMinute = minute;
				}
				updateDoNotDisturbTextViews(doNotDisturb);
				storeDoNotDisturbSettings(doNotDisturb);
			}
		};
		TimePickerDialog timePickerDialog = new TimePickerDialog(getActivity(),
				timePickerListener, defaultHour, defaultMinute, false);
		timePickerDialog.show();
	}

	/**
	 * Reads the current notification settings, replaces their doNotDisturb with the given object,
	 * and writes the whole settings object back.
	 */
	private void storeDoNotDisturbSettings(
			AWUserSettingsTypes.NotificationSettings.DoNotDisturb doNotDisturb) {
		AWUserSettingsTypes.NotificationSettings notificationSettings = AWUserSettings
				.getNotificationSettings();
		notificationSettings.doNotDisturb = doNotDisturb;
		AWUserSettings.setNotificationSettings(notificationSettings);
	}

	@Override
	protected void createListView() {
		LayoutInflater inflater = getActivity().getLayoutInflater();
		// Overrides areAllItemsEnabled so the ListView treats every row, header labels included,
		// as enabled.
		MergeAdapter mergeAdapter = new MergeAdapter() {
			@Override
			public boolean areAllItemsEnabled() {
				return true;
			}
		};

		// When settings have not arrived, no rows are added. The empty adapter is still installed
		// below while the progress bar shows.
		if (isDataReady()) {
			AWUserSettingsTypes.NotificationSettings notificationSettings = AWUserSettings
					.getNotificationSettings();

			addRow(inflater, mergeAdapter, "SMS Alerts",
					notificationSettings.smsSettings,
					R.drawable.ic_sms_large);
			// The Hangouts row appears only when the general settings have Hangouts enabled.
			if (AWUserSettings.getGeneralSettings().enableHangouts) {
				addRow(inflater, mergeAdapter, "Hangouts Alerts",
						notificationSettings.hangoutsSettings,
						R.drawable.ic_hangouts_large);
			}
			addRow(inflater, mergeAdapter, "Email Alerts",
					notificationSettings.emailSettings,
					R.drawable.ic_mail_large);
			addRow(inflater, mergeAdapter, "Calendar Alerts",
					notificationSettings.calendarSettings,
					R.drawable.ic_calendar_large);

			// doNotDisturb
			View doNotDisturbTitle = inflater.inflate(
					R.layout.settings_list_header_label, null);
			TextView doNotDisturbTitleText = (TextView) doNotDisturbTitle
					.findViewById(R.id.settings_header_label);
			doNotDisturbTitleText.setText("DO NOT DISTURB");
			mergeAdapter.addView(doNotDisturbTitle);

			View doNotDisturbSettingView = inflater.inflate(
					R.layout.settings_list_item_icon_sublabel_check, null);
			ImageView doNotDisturbIcon = (ImageView) doNotDisturbSettingView
					.findViewById(R.id.settings_alerts_list_item_icon);
			doNotDisturbIcon.setImageResource(R.drawable.ic_do_not_disturb_large);
			TextView doNotDisturbHeader = (TextView) doNotDisturbSettingView
					.findViewById(R.id.settings_alerts_list_item_header);
			doNotDisturbHeader.setText("Enabled");
			doNotDisturbSubLabel = (TextView) doNotDisturbSettingView
					.findViewById(R.id.settings_alerts_list_item_subheader);
			// This single DoNotDisturb instance is captured by both time rows and their picker
			// callbacks, so both edit the same object.
			final AWUserSettingsTypes.NotificationSettings.DoNotDisturb doNotDisturb = AWUserSettings
					.getNotificationSettings().doNotDisturb;

			final CheckBox dndCheck = (CheckBox) doNotDisturbSettingView
					.findViewById(R.id.settings_alerts_list_item_checkbox);
			// The initial state is set before the listener is attached, so filling the checkbox
			// does not trigger a store or an analytics event.
			dndCheck.setChecked(doNotDisturb.enabled);
			CompoundButton.OnCheckedChangeListener dndCheckChange = new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					AWUserSettingsTypes.NotificationSettings notificationSettings = AWUserSettings
							.getNotificationSettings();
					// Comparing with the stored flag means the settings are written and the event
					// is tracked only on an actual change.
					if (isChecked != notificationSettings.doNotDisturb.enabled) {
						notificationSettings.doNotDisturb.enabled = isChecked;

						JSONObject eventProperties = new JSONObject();
						Analytics.trackEvent("Do Not Disturb Toggled",
								eventProperties);

						storeDoNotDisturbSettings(notificationSettings.doNotDisturb);
					}
				}
			};

			dndCheck.setOnCheckedChangeListener(dndCheckChange);

			doNotDisturbSettingView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tapping anywhere on the row toggles the checkbox, which in turn fires the
					// change listener above.
					dndCheck.setChecked(!dndCheck.isChecked());
				}
			});

			View startTimeSettingView = inflater.inflate(
					R.layout.settings_list_item_label, null);
			startTimeLabel = (TextView) startTimeSettingView
					.findViewById(R.id.settings_alerts_list_item_label);
			startTimeSettingView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					showTimePicker(doNotDisturb, true);
				}
			});

			View endTimeSettingView = inflater.inflate(
					R.layout.settings_list_item_label, null);
			endTimeLabel = (TextView) endTimeSettingView
					.findViewById(R.id.settings_alerts_list_item_label);
			endTimeSettingView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					showTimePicker(doNotDisturb, false);
				}
			});
			// Must run after the three label fields above are assigned, or it would dereference
			// null.
			updateDoNotDisturbTextViews(doNotDisturb);

			mergeAdapter.addView(doNotDisturbSettingView);
			mergeAdapter.addView(startTimeSettingView);
			mergeAdapter.addView(endTimeSettingView);

			// GENERAL SETTINGS
			View generalTitle = inflater.inflate(
					R.layout.settings_list_header_label, null);
			TextView generalTitleText = (TextView) generalTitle
					.findViewById(R.id.settings_header_label);
			generalTitleText.setText("GENERAL");
			mergeAdapter.addView(generalTitle);

			View silenceWhenScreenOnView = inflater.inflate(
					R.layout.settings_list_item_check, null);
			TextView silenceWhenScreenOnHeader = (TextView) silenceWhenScreenOnView
					.findViewById(R.id.settings_alerts_list_item_header);
			silenceWhenScreenOnHeader.setText("Silence When Phone Is Unlocked");

			final CheckBox silentCheck = (CheckBox) silenceWhenScreenOnView
					.findViewById(R.id.settings_alerts_list_item_checkbox);
			silentCheck.setChecked(AWSettings
					.getSilentWhenScreenOn(getActivity()));
			CompoundButton.OnCheckedChangeListener silentCheckChange = new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					// Same guard as the do-not-disturb checkbox: nothing is saved or tracked
					// unless the value differs from the stored one.
					if (isChecked != AWSettings
							.getSilentWhenScreenOn(getActivity())) {
						AWSettings.setSilentWhenScreenOn(getActivity(),
								isChecked);

						// The setting is already saved before this block. An exception while
						// building the JSON (put can throw JSONException) or sending analytics is
						// caught and leaves the saved value in place.
						try {
							JSONObject eventProperties = new JSONObject();
							Analytics.trackEvent(
									"Silence When Phone Unlocked Toggled",
									eventProperties);
							JSONObject persistentProperties = new JSONObject();
							// The same single-key object is recorded both as persistent properties
							// and as super properties.
							persistentProperties
									.put("Settings: Silence When Phone Unlocked",
											isChecked);
							Analytics
									.setPersistentProperties(persistentProperties);
							Analytics.setSuperProperties(persistentProperties);

						} catch (Exception e) {

						}

					}
				}
			};
			silentCheck.setOnCheckedChangeListener(silentCheckChange);

			silenceWhenScreenOnView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					silentCheck.setChecked(!silentCheck.isChecked());
				}
			});

			mergeAdapter.addView(silenceWhenScreenOnView);

			// progressBar belongs to the base class and is hidden once the rows exist.
			progressBar.setVisibility(View.GONE);
		} else {
			progressBar.setVisibility(View.VISIBLE);
		}

		// A new adapter replaces the old one on every call, so a later call after data arrives
		// rebuilds the whole list.
		setListAdapter(mergeAdapter);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Keeps this fragment instance across activity re-creation.
		setRetainInstance(true);
		// Sent through the local broadcast manager each time onCreate runs, before the superclass
		// setup.
		LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(
				new Intent(AWTutorial.BROADCAST_OPENED_ALERTS));
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = super.onCreateView(inflater, container,
				savedInstanceState);
		rootView.setBackgroundResource(R.color.settings_background_color);
		// Sets the action bar title each time the view is created.
		getActivity().getActionBar().setTitle("Alerts");
		return rootView;
	}

}
