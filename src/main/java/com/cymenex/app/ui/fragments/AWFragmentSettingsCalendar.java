/*
 * Calendar settings screen. It shows a spinner until user settings are received, then fills the
 * list with the calendar's general quick replies. A summary row names the enabled calendars and
 * opens the calendar picker. Tapping a reply opens an edit dialog, and the add button opens an
 * empty one; both change the list adapter in place. When the fragment stops, the adapter's replies
 * are written back to AWUserSettings as a new CannedResponses with empty driving and meeting
 * lists, and an analytics event is logged if the count dropped.
 */
package com.cymenex.app.ui.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cymenex.android.R;
import com.cymenex.app.ui.DynamicListView;
import com.cymenex.app.ui.SettingsCalendarsListArrayAdapter;
import com.cymenex.app.ui.SettingsQuickReplyArrayAdapter;
import com.cymenex.settings.AWUserSettings;
import com.cymenex.settings.AWUserSettingsTypes;
import com.cymenex.util.AWException;
import com.cymenex.util.Analytics;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class AWFragmentSettingsCalendar extends
		AWFragmentSettingsLoadingList {

	private ImageButton addQuickReplyButton;
	private DynamicListView dynamicListView;
	private LinearLayout quickReplyTopContainer;
	private TextView enabledCalendarsListTextView;
	private RelativeLayout enabledCalendarsRelativeLayout;

	
	private SettingsCalendarsListArrayAdapter calendarsArrayAdapter;

	public static AWFragmentSettingsCalendar create() {
		return new AWFragmentSettingsCalendar();
	}
	
	public AWFragmentSettingsCalendar(){
		// The settings-received action lets the base class redraw once settings arrive.
		super(AWUserSettings.SETTINGS_RECEIVED_BROADCAST);
	}
	
	public void setTitle() {
		this.getActivity().getActionBar().setTitle("Calendar");
	}
	
	protected boolean isDataReady() {
		// A static flag shared with every other screen that reads AWUserSettings.
		return AWUserSettings.settingsReceived;
	}

	
	
    /**
     * Swaps the calendar picker into the settings container with slide animations. The four
     * animation arguments cover enter, exit, pop enter and pop exit.
     */
    private View.OnClickListener onClickSelectCalendars = new View.OnClickListener() 
    {
		@Override
		public void onClick(View view) {

			AWFragmentSettingsCalendarList calendarList;
			
			FragmentActivity activity = getActivity();
			FragmentManager fm = activity.getSupportFragmentManager();
		    FragmentTransaction ft = fm.beginTransaction();
		    
		    calendarList = AWFragmentSettingsCalendarList.create();
		    
		    ft.setCustomAnimations(R.anim.slide_left_on,R.anim.slide_left_off,
					R.anim.slide_right_on,R.anim.slide_right_off);
		    // The back-stack entry makes Back return to this screen instead of leaving the
		    // settings container.
		    ft.addToBackStack(null);  
			
		    ft.replace(R.id.settings_activity_container, calendarList);
		    ft.commit();
			
		}
    };
	
    
	@Override
	protected void createListView() { 
		
		// Until the data is ready, no adapter is set and the reply controls stay invisible behind
		// the spinner.
		if (this.isDataReady()) {
			progressBar.setVisibility(View.GONE);
			quickReplyTopContainer.setVisibility(View.VISIBLE);
			
			// The adapter is seeded from the stored general responses; later edits change only the
			// adapter until onStop saves them.
			SettingsQuickReplyArrayAdapter adapater = new SettingsQuickReplyArrayAdapter(
					getActivity(), AWUserSettings.getResponsesCalendar()
							.generalResponses);
			
			dynamicListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

			setListAdapter(adapater);
			dynamicListView.setOnItemClickListener(onClickGeneralQuickReply);
			
			updateCalendarListTextView();
			
		} else { // show a spinner until the data is ready
			progressBar.setVisibility(View.VISIBLE);
			quickReplyTopContainer.setVisibility(View.INVISIBLE);
		}
	}
	

	/**
	 * Summarises enabled calendars. [] gives "No calendars enabled", ["Work"] gives "Work", and
	 * ["Work","Home","Gym"] gives "Work and 2 more".
	 */
	private void updateCalendarListTextView() {
		ArrayList<String> calendars = AWUserSettings.getEnabledCalendarFriendlyNames();

		if(calendars.isEmpty()) {
			enabledCalendarsListTextView.setText("No calendars enabled");
			
		} else if(calendars.size() == 1) {
			enabledCalendarsListTextView.setText(calendars.get(0));
			
		} else {
			String firstCalName = calendars.get(0);
			int numRemaingCals= calendars.size() - 1;
			enabledCalendarsListTextView.setText(firstCalName + " and " + numRemaingCals + " more");
		}
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(
				R.layout.fragment_cymenex_settings_calendar, null);
		
		quickReplyTopContainer = (LinearLayout) rootView.findViewById(R.id.quickReplyTopContainer);
		dynamicListView =  (DynamicListView) rootView.findViewById(android.R.id.list);
		addQuickReplyButton = (ImageButton)rootView.findViewById(R.id.addQuickReplyButton);
		enabledCalendarsListTextView = (TextView)rootView.findViewById(R.id.enabledCalendarsListTextView);
		enabledCalendarsRelativeLayout = (RelativeLayout)rootView.findViewById(R.id.enabledCalendarsLayout);
		
		// Hidden until createListView finds the data ready and makes it visible.
		quickReplyTopContainer.setVisibility(View.GONE);
		
		addQuickReplyButton.setOnClickListener(onClickAddQuickReply);
		enabledCalendarsRelativeLayout.setOnClickListener(onClickSelectCalendars);

		// set the settings background color
		rootView.setBackgroundResource(R.color.settings_background_color);
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		setTitle();
	}

	
	@Override
	public void onStop()
	{
		// Saves the edited replies before the fragment stops. This includes when the calendar
		// picker replaces it, since it sits on the back stack.
		sendAllResponsesToServer();
		super.onStop();
	}

    private AdapterView.OnItemClickListener onClickGeneralQuickReply = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> adapterView, View view,
				final int position, long l) {
			// Position is captured final, so OK writes back to the row that was tapped.
			final SettingsQuickReplyArrayAdapter adapter = (SettingsQuickReplyArrayAdapter)getListAdapter();
			String oldQuickReply = adapter.getItem(position);

			showEditDialogForQuickReply(oldQuickReply, new QuickReplyEditHandler() {
				@Override
				public void onDialogDismiss(String quickReply) {
					// Replaces the row's text with whatever was typed; unlike add, an empty string
					// is stored as well.
					adapter.updateItem(quickReply, position);
					JSONObject json = new JSONObject();
					try {
						// The count is read after the update, so it reports the list size at that
						// moment.
						json.put("num_quick_replies", adapter.getCount());
					} catch (JSONException e) {AWException.log(e); }
					Analytics.trackEvent("Updated Calendar Quick Reply", json);
				}
			});
		}

	};
	
	
	private View.OnClickListener onClickAddQuickReply = new View.OnClickListener(){

		@Override
		public void onClick(View view) {
			
			showDialogForNewQuickReply(new QuickReplyEditHandler() {
				@Override
				public void onDialogDismiss(String quickReply) {
					SettingsQuickReplyArrayAdapter adapter = (SettingsQuickReplyArrayAdapter)getListAdapter();
					// An empty entry from the add dialog is dropped and nothing is tracked.
					if (!quickReply.isEmpty()) {
						adapter.add(quickReply);
						
						JSONObject json = new JSONObject();
						try {
							json.put("num_quick_replies", adapter.getCount());
						} catch (JSONException e) {AWException.log(e); }
						Analytics.trackEvent("Added Calendar Quick Reply", json);
					}

					
				}
				});
		}
	};
	
	/**
	 * Receives the field's text when OK is pressed in a quick-reply dialog.
	 */
	public interface QuickReplyEditHandler { void onDialogDismiss(String quickReply); }
	
	
	private void showEditDialogForQuickReply(String initialQuickReplyText, final QuickReplyEditHandler handler) {
		helperForQuickReplyDialog("Edit Quick Reply", initialQuickReplyText, handler);
	}
	
	private void showDialogForNewQuickReply(final QuickReplyEditHandler handler)
	{
		helperForQuickReplyDialog("Add Quick Reply", "", handler);
	}
	
	
	/**
	 * Shared by the add and edit dialogs. Only OK calls the handler; closing the dialog any other
	 * way leaves the list unchanged. The dialog's window asks for the keyboard, so the field is
	 * ready for typing and the keyboard goes with the dialog however it is closed.
	 */
	private void helperForQuickReplyDialog(String dialogTitle, String initialQuickReplyText, final QuickReplyEditHandler handler) {
		// A fresh field per dialog, prefilled with the text being edited, or empty when adding.
		final EditText input = new EditText(getActivity());
		input.setText(initialQuickReplyText);
		
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
		alertDialog.setTitle(dialogTitle);

		alertDialog.setView(input);

		alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int i) {
						String newQuickReply = input.getText().toString();
						handler.onDialogDismiss(newQuickReply);
						// The keyboard is hidden only after the handler has run.
						InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					    imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
					}
				});
		
		// show() returns the dialog, so its window's soft input mode is set after it is displayed.
		alertDialog.show().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		
        // Focus goes to the field after showing, so typed text lands in it.
        input.requestFocus();
  
	}

	private void sendAllResponsesToServer()
	{
		// The quick-reply adapter is only set once data is ready, so the cast below depends on
		// this check.
		if(this.isDataReady()) {
		
			// The calendar screen edits only general replies; driving and meeting lists are stored
			// empty.
			ArrayList<String> drivingResponses = new ArrayList<String>();
			ArrayList<String> meetingResponses = new ArrayList<String>();
			
			SettingsQuickReplyArrayAdapter adapter = (SettingsQuickReplyArrayAdapter)getListAdapter();
			ArrayList<String> generalResponses = adapter.getItems();
	    
			
			AWUserSettingsTypes.CannedResponses oldResponses = AWUserSettings.getResponsesCalendar();
			// Negative means rows were removed. Old 5 and new 3 gives -2, and that -2 is logged as
			// num_deleted_replies. Additions are tracked when they happen, and edits leave the
			// count unchanged.
			int changeCount = generalResponses.size()-oldResponses.generalResponses.size();
			
			AWUserSettingsTypes.CannedResponses calendarResponses = new AWUserSettingsTypes.CannedResponses();
			
			calendarResponses.drivingResponses = drivingResponses;
			calendarResponses.meetingResponses = meetingResponses;
			calendarResponses.generalResponses = generalResponses;
			
			// The new responses are stored on every stop once data is ready, even if nothing
			// changed.
			AWUserSettings.setResponsesCalendar(calendarResponses);
			
			if(changeCount < 0) {
				JSONObject json = new JSONObject();
				try {
					json.put("num_quick_replies", calendarResponses.generalResponses.size());
					json.put("num_deleted_replies", changeCount);
				} catch (JSONException e) {}
				Analytics.trackEvent("Deleted Calendar Quick Replies", json);
			}
		}
	}



	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The retained instance keeps its fields across activity re-creation; view references are
		// reassigned in onCreateView.
		this.setRetainInstance(true);
		super.onCreate(savedInstanceState);
	}
	
}
