/*
 * Presents the general settings as one list of check rows, each bound to one boolean in the shared
 * general settings object. onCreateView inflates every row, seeds its checkbox from the stored
 * value and then attaches a listener. Once settings have been received, createListView places the
 * rows under section headers in a merge adapter; until then it only shows the progress bar.
 * Tapping a row toggles its checkbox, and the checkbox listener writes the new flag into the
 * settings and hands them to storeSettings. storeSettings logs an analytics event, persists the
 * settings, publishes them and asks the running service, if there is one, to rebuild the watch
 * face.
 */
package com.cymenex.app.ui.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.cymenex.android.R;
import com.cymenex.app.AWTutorial;
import com.cymenex.background.CymenexNotificationListenerService;
import com.cymenex.background.CymenexService;
import com.cymenex.settings.AWUserSettings;
import com.cymenex.settings.AWUserSettingsTypes;
import com.cymenex.util.AWException;
import com.cymenex.util.AWLog;
import com.cymenex.util.Analytics;
import com.commonsware.cwac.merge.MergeAdapter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fills in the hooks of the loading-list base class: isDataReady says whether settings are
 * available, and createListView builds the adapter. It also drives the inherited progressBar.
 */
public class AWFragmentSettingsGeneral extends AWFragmentSettingsLoadingList {

	/**
	 * Each of these fields holds one inflated row. They are assigned in onCreateView and read by
	 * createListView and updateViewsForSavedSettings, so both of those need onCreateView to have
	 * run first.
	 */
	private View useWatchFaceSettingView;

    private View usePersistentNotificationSettingView;
    private View enableHangoutsSettingView;
	private View showDateSettingView;
	private View showWeekdaySettingView;
	private View showBatterySettingView;
	private View showPhoneBatterySettingView;



    public static AWFragmentSettingsGeneral create(){
        return new AWFragmentSettingsGeneral();
    }

	public AWFragmentSettingsGeneral(){
		// Hands the settings-received broadcast action to the base class, pairing this fragment
		// with that action.
		super(AWUserSettings.SETTINGS_RECEIVED_BROADCAST);
	}

	@Override
	protected boolean isDataReady(){
		// Readiness is the static AWUserSettings.settingsReceived flag, so it is shared by every
		// instance and is not tracked per fragment.
		return (AWUserSettings.settingsReceived);
	}

	@Override
	protected void createListView(){
		LayoutInflater inflater = getActivity().getLayoutInflater();
        // Returning true tells the ListView that every position is enabled, headers included.
        // Clicks on the setting rows are handled by each row's own OnClickListener.
        MergeAdapter mergeAdapter = new MergeAdapter(){
			@Override
			public boolean areAllItemsEnabled(){
				return true;
			}
		};

        // When settings are not ready yet, the progress bar is shown and an empty adapter is still
        // installed, so the list stays blank until createListView runs again with data.
        if(isDataReady()){
			progressBar.setVisibility(View.INVISIBLE);

            // A new header view is inflated for each section rather than reusing one, because a
            // single view cannot occupy several adapter positions.
            View androidHeader = inflater.inflate(R.layout.settings_list_header_label, null);
            ((TextView)androidHeader.findViewById(R.id.settings_header_label)).setText("ANDROID");

            mergeAdapter.addView(androidHeader);
            // The order of addView calls is the on-screen order: ANDROID holds the persistent
            // notification row, GENERAL holds Hangouts, and WATCH FACE holds the remaining five
            // rows.
            mergeAdapter.addView(usePersistentNotificationSettingView);

            View generalHeader = inflater.inflate(R.layout.settings_list_header_label, null);
            ((TextView)generalHeader.findViewById(R.id.settings_header_label)).setText("GENERAL");

            mergeAdapter.addView(generalHeader);
            // The Hangouts row is added only on API 18 and up, where notification listener access
            // exists. On older versions the GENERAL header appears with no row under it, yet the
            // row is still inflated and kept in sync by updateViewsForSavedSettings.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                mergeAdapter.addView(enableHangoutsSettingView);
            }

			View watchfaceHeader = inflater.inflate(R.layout.settings_list_header_label, null);
			((TextView)watchfaceHeader.findViewById(R.id.settings_header_label)).setText("WATCH FACE");

			mergeAdapter.addView(watchfaceHeader);
			mergeAdapter.addView(useWatchFaceSettingView);
            mergeAdapter.addView(showDateSettingView);
			 mergeAdapter.addView(showWeekdaySettingView);
            mergeAdapter.addView(showBatterySettingView);
            mergeAdapter.addView(showPhoneBatterySettingView);

			// Re-applies the stored values, so that settings which arrived after onCreateView
			// seeded the checkboxes are reflected in the rows.
			updateViewsForSavedSettings();
		}
		else{
			progressBar.setVisibility(View.VISIBLE);
		}

		setListAdapter(mergeAdapter);
	}

	@Override
	public void onCreate(Bundle savedInstanceState){
		// Keeps this fragment object across configuration changes. The row fields are still
		// reassigned in onCreateView each time the view hierarchy is rebuilt.
		setRetainInstance(true);

        super.onCreate(savedInstanceState);
	}

    @Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Rows are inflated without a parent because the merge adapter hands them to the list
        // later.
        usePersistentNotificationSettingView = inflater.inflate(R.layout.settings_list_item_icon_sublabel_check, null);
        ((TextView)usePersistentNotificationSettingView.findViewById(R.id.settings_alerts_list_item_header)).setText("Persistent Status Notification");
        ((TextView)usePersistentNotificationSettingView.findViewById(R.id.settings_alerts_list_item_subheader)).setText("Warning: When disabled Android may at any time kill Cymenex");
        ((ImageView)usePersistentNotificationSettingView.findViewById(R.id.settings_alerts_list_item_icon)).setImageResource(R.drawable.ic_status_icon);

        final CheckBox persistentNotificationCheck = (CheckBox)usePersistentNotificationSettingView.findViewById(R.id.settings_alerts_list_item_checkbox);
        // The box is seeded before the listener is attached, so setting it from stored settings
        // does not count as a user change that gets stored and tracked. The listener fields are
        // set when the object is constructed, so they are already non-null here even though they
        // are declared further down.
        persistentNotificationCheck.setChecked(AWUserSettings.getGeneralSettings().usePersistentNotification);
        persistentNotificationCheck.setOnCheckedChangeListener(usePersistentNotificationChange);

        // A tap anywhere on the row toggles the checkbox. That goes through the same
        // OnCheckedChangeListener as a direct tap on the box, so both paths store the setting.
        usePersistentNotificationSettingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox check = (CheckBox) v.findViewById(R.id.settings_alerts_list_item_checkbox);
                check.toggle();
            }
        });

        enableHangoutsSettingView = inflater.inflate(R.layout.settings_list_item_icon_sublabel_check, null);
        ((TextView)enableHangoutsSettingView.findViewById(R.id.settings_alerts_list_item_header)).setText("Enable Hangouts Messages");
        ((TextView)enableHangoutsSettingView.findViewById(R.id.settings_alerts_list_item_subheader)).setText("Requires Notification Access. Quick Replies are sent as SMS.");
        ((ImageView)enableHangoutsSettingView.findViewById(R.id.settings_alerts_list_item_icon)).setImageResource(R.drawable.ic_hangouts_large);

        final CheckBox enableHangoutsCheck = (CheckBox)enableHangoutsSettingView.findViewById(R.id.settings_alerts_list_item_checkbox);
        // Seeded the same way as the other rows, but its listener may also open the notification
        // access dialog when the box is turned on.
        enableHangoutsCheck.setChecked(AWUserSettings.getGeneralSettings().enableHangouts);
        enableHangoutsCheck.setOnCheckedChangeListener(enableHangoutsChange);

        enableHangoutsSettingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox check = (CheckBox) v.findViewById(R.id.settings_alerts_list_item_checkbox);
                check.toggle();
            }
        });




        // The watch face row uses the layout with an icon and subheader. The date, weekday and
        // battery rows below use settings_list_item_check and only get a header text.
        useWatchFaceSettingView = inflater.inflate(R.layout.settings_list_item_icon_sublabel_check, null);
		((TextView)useWatchFaceSettingView.findViewById(R.id.settings_alerts_list_item_header)).setText("Use Cymenex Watch Face");
        ((TextView)useWatchFaceSettingView.findViewById(R.id.settings_alerts_list_item_subheader)).setText("If disabled, Cymenex notifications show on top of your regular watch face");
		((ImageView)useWatchFaceSettingView.findViewById(R.id.settings_alerts_list_item_icon)).setImageResource(R.drawable.ic_watch_large);

		final CheckBox useWatchFaceCheck = (CheckBox)useWatchFaceSettingView.findViewById(R.id.settings_alerts_list_item_checkbox);
        useWatchFaceCheck.setChecked(AWUserSettings.getGeneralSettings().useWatchFace);
		useWatchFaceCheck.setOnCheckedChangeListener(useWatchFaceChange);

		useWatchFaceSettingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				CheckBox check = (CheckBox)v.findViewById(R.id.settings_alerts_list_item_checkbox);
                check.toggle();
            }
        });

        // The plain check layout uses the same checkbox id as the icon layout, so the shared
        // findViewById lookups and the row click toggles work for both kinds of row.
        showDateSettingView = inflater.inflate(R.layout.settings_list_item_check, null);
        ((TextView)showDateSettingView.findViewById(R.id.settings_alerts_list_item_header)).setText("Show Date");

        final CheckBox showDateCheck = (CheckBox)showDateSettingView.findViewById(R.id.settings_alerts_list_item_checkbox);
        showDateCheck.setChecked(AWUserSettings.getGeneralSettings().showDate);
        showDateCheck.setOnCheckedChangeListener(showDateChange);

        showDateSettingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox check = (CheckBox)v.findViewById(R.id.settings_alerts_list_item_checkbox);
                check.toggle();
            }
        });

        showWeekdaySettingView = inflater.inflate(R.layout.settings_list_item_check, null);
        ((TextView)showWeekdaySettingView.findViewById(R.id.settings_alerts_list_item_header)).setText("Show Weekday");

        final CheckBox showWeekdayCheck = (CheckBox)showWeekdaySettingView.findViewById(R.id.settings_alerts_list_item_checkbox);
        showWeekdayCheck.setChecked(AWUserSettings.getGeneralSettings().showWeekday);
        showWeekdayCheck.setOnCheckedChangeListener(showWeekdayChange);

        showWeekdaySettingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox check = (CheckBox)v.findViewById(R.id.settings_alerts_list_item_checkbox);
                check.toggle();
            }
        });

		// This row is bound to showBattery, while the row after it is bound to showPhoneBattery.
		showBatterySettingView = inflater.inflate(R.layout.settings_list_item_check, null);
		((TextView)showBatterySettingView.findViewById(R.id.settings_alerts_list_item_header)).setText("Show Pebble Battery %");

		final CheckBox showBatteryCheck = (CheckBox)showBatterySettingView.findViewById(R.id.settings_alerts_list_item_checkbox);
        showBatteryCheck.setChecked(AWUserSettings.getGeneralSettings().showBattery);
		showBatteryCheck.setOnCheckedChangeListener(showBatteryChange);

		showBatterySettingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox check = (CheckBox)v.findViewById(R.id.settings_alerts_list_item_checkbox);
                check.toggle();
            }
        });

        showPhoneBatterySettingView = inflater.inflate(R.layout.settings_list_item_check, null);
        ((TextView)showPhoneBatterySettingView.findViewById(R.id.settings_alerts_list_item_header)).setText("Show Phone Battery %");

        final CheckBox showPhoneBatteryCheck = (CheckBox)showPhoneBatterySettingView.findViewById(R.id.settings_alerts_list_item_checkbox);
        showPhoneBatteryCheck.setChecked(AWUserSettings.getGeneralSettings().showPhoneBattery);
        showPhoneBatteryCheck.setOnCheckedChangeListener(showPhoneBatteryChange);

        showPhoneBatterySettingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox check = (CheckBox)v.findViewById(R.id.settings_alerts_list_item_checkbox);
                check.toggle();
            }
        });

        // The base class supplies the returned view. The row views built above are attached to the
        // list only later, by createListView.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Stores the flag and then sends a local broadcast. Because storeSettings has already
     * published the settings by then, anything that reads AWUserSettings on receiving the
     * broadcast sees the new value.
     */
    private CompoundButton.OnCheckedChangeListener useWatchFaceChange = new CompoundButton.OnCheckedChangeListener(){
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
			AWUserSettingsTypes.GeneralSettings generalSettings = AWUserSettings.getGeneralSettings();

			// The guard skips work when the box merely moved to the stored value. For example, if
			// useWatchFace is stored as true but the box shows false, a resync to true fires this
			// listener with true, and nothing is stored or tracked.
			if(isChecked != generalSettings.useWatchFace){
				generalSettings.useWatchFace = isChecked;
				AWLog.d("Changed useWatchFace setting: "+isChecked);
				storeSettings(generalSettings, "Toggled Use WatchFace");

				LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent(AWTutorial.BROADCAST_TOGGLED_CYMENEX_WATCH_FACE));
			}
		}
	};


    private CompoundButton.OnCheckedChangeListener usePersistentNotificationChange = new CompoundButton.OnCheckedChangeListener(){
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
            AWUserSettingsTypes.GeneralSettings generalSettings = AWUserSettings.getGeneralSettings();

            if(isChecked != generalSettings.usePersistentNotification) {
                generalSettings.usePersistentNotification = isChecked;
                AWLog.d("Changed usePersistentNotification setting: "+isChecked);
                storeSettings(generalSettings, "Toggled Use Persistent Notification");
            }

            // Unlike the other listeners, this call sits outside the guard, so
            // togglePersistentNotification runs on every checkbox change, including a resync to
            // the stored value. It is skipped when no service instance exists.
            if(CymenexService.getInstance() != null){
                CymenexService.getInstance().togglePersistentNotification(isChecked);
            }
        }
    };

    private CompoundButton.OnCheckedChangeListener enableHangoutsChange = new CompoundButton.OnCheckedChangeListener(){
        // buttonView is final so the Cancel handler below can uncheck the same box.
        public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked){
            AWUserSettingsTypes.GeneralSettings generalSettings = AWUserSettings.getGeneralSettings();

            if(isChecked != generalSettings.enableHangouts) {

                // The dialog appears only when turning Hangouts on while notification access is
                // missing. It does not block: the new value is stored right after the dialog is
                // shown.
                if(isChecked && !CymenexNotificationListenerService.isNotificationAccessEnabled()){

                    DialogInterface.OnClickListener positiveOnDialogDismiss = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton){
                            Analytics.trackEvent("Notification Access Dialog: Positive", new JSONObject());
                            // Opens the notification listener settings in a new task. If starting
                            // that activity throws, the handler below opens the security settings
                            // screen instead.
                            try{
                                Intent intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            }
                            catch(Exception noSettings){
                                //Fall back to the security settings screen
                                Intent intent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            }
                        }
                    };

                    DialogInterface.OnClickListener negativeOnDialogDismiss = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton){
                            Analytics.trackEvent("Notification Access Dialog: Negative", new JSONObject());

                            // Unchecking re-enters this listener with false. Since enableHangouts
                            // was already stored as true, the guard passes and false is stored
                            // without showing a dialog.
                            buttonView.setChecked(false);
                        }
                    };

                    // The builder is wrapped in a Holo light dialog theme so the dialog is styled
                    // independently of the activity's theme.
                    AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Light_Dialog));
                    builder.setTitle("Notification Access Required");
                    builder.setMessage("To receive Hangouts Messages Cymenex needs Notification Access. Please select \"Enable Now\" then check Cymenex.");
                    builder.setPositiveButton("Enable Now", positiveOnDialogDismiss);
                    builder.setNegativeButton("Cancel", negativeOnDialogDismiss);

                    // The "showing" event is tracked before show(), and each button later tracks
                    // its own positive or negative event.
                    Analytics.trackEvent("Showing Enable Notification Access Dialog", new JSONObject());
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }

                // This runs whether or not the dialog was shown. For example, enabling without
                // access stores true at once, and pressing Cancel later reverts it through the
                // listener.
                generalSettings.enableHangouts = isChecked;
                AWLog.d("Changed enableHangouts setting: "+isChecked);
                storeSettings(generalSettings, "Toggled Enable Hangouts");
            }
        }
    };

	/**
	 * The phone battery, battery, date and weekday listeners follow the same steps: guard, assign,
	 * log, then store.
	 */
	private CompoundButton.OnCheckedChangeListener showPhoneBatteryChange = new CompoundButton.OnCheckedChangeListener(){
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
			AWUserSettingsTypes.GeneralSettings generalSettings = AWUserSettings.getGeneralSettings();

			if(isChecked != generalSettings.showPhoneBattery) {
				generalSettings.showPhoneBattery = isChecked;
				AWLog.d("Changed showPhoneBattery setting: "+isChecked);
				storeSettings(generalSettings, "Toggled Show Phone Battery");
			}
		}
	};

    private CompoundButton.OnCheckedChangeListener showBatteryChange = new CompoundButton.OnCheckedChangeListener(){
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
            AWUserSettingsTypes.GeneralSettings generalSettings = AWUserSettings.getGeneralSettings();

            if(isChecked != generalSettings.showBattery) {
                generalSettings.showBattery = isChecked;
                AWLog.d("Changed showBattery setting: "+isChecked);
                storeSettings(generalSettings, "Toggled Show Battery");
            }
        }
    };

    private CompoundButton.OnCheckedChangeListener showDateChange = new CompoundButton.OnCheckedChangeListener(){
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
            AWUserSettingsTypes.GeneralSettings generalSettings = AWUserSettings.getGeneralSettings();

            if(isChecked != generalSettings.showDate) {
                generalSettings.showDate = isChecked;
                AWLog.d("Changed showDate setting: "+isChecked);
                storeSettings(generalSettings, "Toggled Show Date");
            }
        }
    };

    private CompoundButton.OnCheckedChangeListener showWeekdayChange = new CompoundButton.OnCheckedChangeListener(){
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
            AWUserSettingsTypes.GeneralSettings generalSettings = AWUserSettings.getGeneralSettings();

            if(isChecked != generalSettings.showWeekday) {
                generalSettings.showWeekday = isChecked;
                AWLog.d("Changed showWeekday setting: "+isChecked);
                storeSettings(generalSettings, "Toggled Show Weekday");
            }
        }
    };

	private void recordSettingChanged(AWUserSettingsTypes.GeneralSettings generalSettings, String tag){
	}

	/**
	 * Saves the whole settings object after any single change; tag becomes the analytics event
	 * name.
	 */
	private void storeSettings(AWUserSettingsTypes.GeneralSettings generalSettings, String tag){
		try{
			// The event properties carry six flags (watch face, persistent notification, both
			// battery flags, weekday and date); enableHangouts is reported only through the tag.
			JSONObject json = new JSONObject();
			json.put("use_watch_face", generalSettings.useWatchFace);
            json.put("use_persistent_notification", generalSettings.usePersistentNotification);
            json.put("show_battery", generalSettings.showBattery);
			json.put("show_weekday", generalSettings.showWeekday);
            json.put("show_date", generalSettings.showDate);
            json.put("show_phone_battery", generalSettings.showPhoneBattery);

			Analytics.trackEvent(tag, json);

			// Persisting sits inside the try after the puts. A JSONException from put skips both
			// the analytics event and persisting, but publishing and the watch face rebuild below
			// still run.
			generalSettings.storePersistentProperties();
		}
		catch(JSONException e) {AWException.log(e);}

		// Publishes the same object that the listener obtained from getGeneralSettings and then
		// modified.
		AWUserSettings.setGeneralSettings(generalSettings);

		// Every stored change triggers a watch face rebuild, including the persistent notification
		// and Hangouts flags. It runs only while a service instance exists, which is passed as the
		// argument.
		if(CymenexService.getInstance() != null){
			CymenexService.getInstance().getPebbleManager().recreateWatchface(CymenexService.getInstance());
		}
	}

	@Override
	public void onDestroyView(){
		super.onDestroyView();
	}

    //Syncs every checkbox with the stored general settings
    private void updateViewsForSavedSettings(){
		// The listeners are already attached here, so any box whose state differs from the stored
		// value fires its listener. The guards there stop the resync from storing again, but the
		// persistent notification listener still calls the service.
		AWUserSettingsTypes.GeneralSettings generalSettings = AWUserSettings.getGeneralSettings();

        CheckBox persistentNotificationLabelCheck = ((CheckBox)usePersistentNotificationSettingView.findViewById(R.id.settings_alerts_list_item_checkbox));
        persistentNotificationLabelCheck.setChecked(generalSettings.usePersistentNotification);

        CheckBox enableHangoutsLabelCheck = ((CheckBox)enableHangoutsSettingView.findViewById(R.id.settings_alerts_list_item_checkbox));
        enableHangoutsLabelCheck.setChecked(generalSettings.enableHangouts);

		CheckBox useWatchFaceLabelCheck = ((CheckBox)useWatchFaceSettingView.findViewById(R.id.settings_alerts_list_item_checkbox));
        useWatchFaceLabelCheck.setChecked(generalSettings.useWatchFace);

        CheckBox batteryLabelCheck = ((CheckBox)showBatterySettingView.findViewById(R.id.settings_alerts_list_item_checkbox));
        batteryLabelCheck.setChecked(generalSettings.showBattery);

        CheckBox phoneBatteryLabelCheck = ((CheckBox)showPhoneBatterySettingView.findViewById(R.id.settings_alerts_list_item_checkbox));
        phoneBatteryLabelCheck.setChecked(generalSettings.showPhoneBattery);

        CheckBox weekdayLabelCheck = ((CheckBox)showWeekdaySettingView.findViewById(R.id.settings_alerts_list_item_checkbox));
        weekdayLabelCheck.setChecked(generalSettings.showWeekday);

        CheckBox dateLabelCheck = ((CheckBox)showDateSettingView.findViewById(R.id.settings_alerts_list_item_checkbox));
        dateLabelCheck.setChecked(generalSettings.showDate);
    }
}
