/*
 * Replies settings screen with one driving reply, one meeting reply and a list of general replies.
 * The driving and meeting texts sit in two text views, and each edit saves at once through a
 * setter that replaces the list with a single entry. General replies live in a list adapter. Their
 * adds and edits go through storeChanges, which builds a fresh response set from the two text
 * views and the adapter items. onStop stores once more, and every stored change reloads the
 * user-defined messages.
 */
package com.cymenex.app.ui.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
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
import android.widget.TextView;

import com.cymenex.android.R;
import com.cymenex.app.ui.DynamicListView;
import com.cymenex.app.ui.SettingsQuickReplyArrayAdapter;
import com.cymenex.models.Taxonomy;
import com.cymenex.settings.AWUserSettings;
import com.cymenex.settings.AWUserSettingsTypes.CannedResponses;
import com.cymenex.util.AWException;
import com.cymenex.util.Analytics;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class AWFragmentSettingsSMSReplies extends AWFragmentSettingsLoadingList {
	
	public static AWFragmentSettingsSMSReplies create() {
		return new AWFragmentSettingsSMSReplies();
	}

	/**
	 * Holds the driving and meeting views; onCreateView hides it, and createListView shows it only
	 * once settings have arrived.
	 */
	private LinearLayout quickReplyTopContainer;
	private TextView quickReplyDrivingTextView;
	private TextView quickReplyMeetingTextView;
	
	private ImageButton addQuickReplyButton;
	
	private DynamicListView dynamicListView;
	
	/**
	 * Reads a static flag, so readiness is checked again at each use rather than cached.
	 */
	@Override
	protected boolean isDataReady() { return AWUserSettings.settingsReceived; }
	
	public AWFragmentSettingsSMSReplies() {
		super(AWUserSettings.SETTINGS_RECEIVED_BROADCAST);
	}
	
	public interface QuickReplyEditHandler {
		public void onDialogDismiss(String newQuickReply);
	}
	
	@Override
	protected void createListView() {
		if(isDataReady()) {
			progressBar.setVisibility(View.GONE);
			quickReplyTopContainer.setVisibility(View.VISIBLE);
			
			// The views are filled from settings here, and storeChanges later reads these views
			// back, so they must hold the current values before any store.
			quickReplyMeetingTextView.setText(getMeetingSMSResponse());
			quickReplyDrivingTextView.setText(getDrivingSMSResponse());
			
			// Wraps the stored generalResponses list; storeChanges reads the edited items back
			// through getItems.
			SettingsQuickReplyArrayAdapter adapater = 
					new SettingsQuickReplyArrayAdapter(getActivity(), AWUserSettings.getResponsesSMS().generalResponses);
			dynamicListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			setListAdapter(adapater);
		
			dynamicListView.setOnItemClickListener(onClickGeneralQuickReply);
			
		} else {
			progressBar.setVisibility(View.VISIBLE);
			// INVISIBLE rather than GONE keeps the container's space in the layout while the
			// spinner shows.
			quickReplyTopContainer.setVisibility(View.INVISIBLE);
		}
	}
	
	private AdapterView.OnItemClickListener onClickGeneralQuickReply = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> adapterView, View v, final int position, long id) {
			// The adapter exists only after createListView ran with data ready, which is also when
			// rows become clickable.
			final SettingsQuickReplyArrayAdapter adapter = (SettingsQuickReplyArrayAdapter) getListAdapter();
			
			String oldQuickReply = adapter.getItem(position);
			showEditDialogForQuickReply(oldQuickReply, new QuickReplyEditHandler() {
				@Override
				public void onDialogDismiss(String newQuickReply) {
					// Overwrites the row in place; an empty result stays as an empty reply.
					adapter.updateItem(newQuickReply, position);
					
					JSONObject args = new JSONObject();
					try {
						args.put("num_quick_replies", adapter.getCount());
					} catch (JSONException e) {
						AWException.log(e);
					}
					Analytics.trackEvent("Updated SMS Quick Reply", args);
					
					// Stores right away so the saved replies match the list.
					storeChanges();
				}
			});
		}
		
	};
	
	private View.OnClickListener onClickAddQuickReply = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showDialogForNewQuickReply(new QuickReplyEditHandler() {
				@Override
				public void onDialogDismiss(String newQuickReply) {
					SettingsQuickReplyArrayAdapter adapter = 
							(SettingsQuickReplyArrayAdapter) getListAdapter();
					// An empty entry is ignored, with nothing added, tracked or stored.
					if (!newQuickReply.isEmpty()) {
						adapter.add(newQuickReply);
						JSONObject args = new JSONObject();
						try {
							args.put("num_quick_replies", adapter.getCount());
						} catch (JSONException e) {
							AWException.log(e);
						}
						Analytics.trackEvent("Added SMS Quick Reply", args);
						
						storeChanges();
					}
				}
			});
		}
	};
	
	/**
	 * The driving edit accepts any text, empty included, and saves through setDrivingSMSResponse
	 * rather than storeChanges.
	 */
	private View.OnClickListener onClickQuickDrivingTextView = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showEditDialogForQuickReply(getDrivingSMSResponse(), new QuickReplyEditHandler() {
				@Override
				public void onDialogDismiss(String newQuickReply) {
					setDrivingSMSResponse(newQuickReply);
					Analytics.trackEvent("Updated Driving SMS Quick Reply", new JSONObject());
					
				}
			});
		}
	};
	
	private View.OnClickListener onClickQuickMeetingTextView = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showEditDialogForQuickReply(getMeetingSMSResponse(), new QuickReplyEditHandler() {
				@Override
				public void onDialogDismiss(String newQuickReply) {
					setMeetingSMSResponse(newQuickReply);
					Analytics.trackEvent("Updated In Meeting SMS Quick Reply", new JSONObject());
				}
			});
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_cymenex_settings_sms_replies, null);
		
		// get reference to views
		quickReplyTopContainer = (LinearLayout) rootView.findViewById(R.id.quickReplyTopContainer);
		// Hidden until createListView finds the settings ready.
		quickReplyTopContainer.setVisibility(View.GONE);
		
		quickReplyDrivingTextView = (TextView) rootView.findViewById(R.id.quickReplyDrivingTextView);
		quickReplyMeetingTextView = (TextView) rootView.findViewById(R.id.quickReplyMeetingTextView);
		addQuickReplyButton = (ImageButton) rootView.findViewById(R.id.addQuickReplyButton);
		dynamicListView = (DynamicListView) rootView.findViewById(android.R.id.list);
		
		// set onclick listeners
		quickReplyDrivingTextView.setOnClickListener(onClickQuickDrivingTextView);
		quickReplyMeetingTextView.setOnClickListener(onClickQuickMeetingTextView);
		addQuickReplyButton.setOnClickListener(onClickAddQuickReply);
		
		getActivity().getActionBar().setTitle("Replies");
		
		return rootView;
	}
	
	@Override
	public void onStop() {
		// Saves whatever the views and the list hold when the screen stops.
		storeChanges();
		super.onStop();
	}
	
	private void storeChanges() {
		if(isDataReady()) {
			// Taken from the text views, which the setters keep in step with the stored driving
			// and meeting replies.
			String quickReplyDriving = quickReplyDrivingTextView.getText().toString();
			String quickReplyMeeting = quickReplyMeetingTextView.getText().toString();
	
			ArrayList<String> drivingResponses = new ArrayList<String>();
			drivingResponses.add(quickReplyDriving);
	
			ArrayList<String> meetingRespones = new ArrayList<String>();
			meetingRespones.add(quickReplyMeeting);
			
			SettingsQuickReplyArrayAdapter adapter = (SettingsQuickReplyArrayAdapter) getListAdapter();
			ArrayList<String> generalResponses = adapter.getItems();
			
			CannedResponses oldResponses = AWUserSettings.getResponsesSMS();
			// Stored count minus new count gives the change: six stored and four left gives -2,
			// which is tracked as a deletion. Growth is tracked when items are added, not here.
			int changeCount = generalResponses.size() - oldResponses.generalResponses.size();
	
			// Built fresh rather than copied from oldResponses, so only the three lists set below
			// are carried into the stored value.
			CannedResponses smsResponses = new CannedResponses();
			smsResponses.drivingResponses = drivingResponses;
			smsResponses.meetingResponses = meetingRespones;
			smsResponses.generalResponses = generalResponses;
			
			
			AWUserSettings.setResponsesSMS(smsResponses);
			
			
			if (changeCount < 0) {
				JSONObject args = new JSONObject();

				try {
					args.put("num_quick_replies", smsResponses.generalResponses.size());
					args.put("num_deleted_replies", changeCount);

				} catch (JSONException e) {
					e.printStackTrace();
				}
				Analytics.trackEvent("Deleted SMS Quick Replies", args);
			}	
			
			// Reloads the user-defined messages so they match what was just stored.
			Taxonomy.reloadUserDefinedMessages(getActivity());
		}
	}
	
	private void showEditDialogForQuickReply(String initialQuickReplyText,
											 QuickReplyEditHandler handler) {
		helperForQuickReplyDialog("Edit Quick Reply", initialQuickReplyText, handler);
	}
	
	private void showDialogForNewQuickReply(QuickReplyEditHandler handler) {
		helperForQuickReplyDialog("Add Quick Reply", "", handler);
	}
	
	private void helperForQuickReplyDialog(String dialogTitle,
										   String initialQuickReplyText,
										   final QuickReplyEditHandler handler) {
		final EditText input = new EditText(getActivity());
		input.setText(initialQuickReplyText);
		
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
		alertDialog.setTitle(dialogTitle);
		alertDialog.setView(input);

		// on completion
		AlertDialog.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Read only on OK; other ways of closing the dialog leave settings untouched.
				String newQuickReply = input.getText().toString();
				handler.onDialogDismiss(newQuickReply);
				
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
						Context.INPUT_METHOD_SERVICE);
				// Hides the keyboard tied to the field's window once the handler has run.
				imm.hideSoftInputFromWindow(input.getWindowToken(), 0);			
			}
			
		};
		
		alertDialog.setPositiveButton("OK", dialogClickListener);
		
		// The dialog's window asks for the keyboard, so the keyboard goes with the dialog however
		// it is closed.
		alertDialog.show().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

		input.requestFocus();
	}	
	
	/* Specific routines for setting the driving and meeting quick replies */
	
	private String getDrivingSMSResponse() {
		// Expects at least one driving reply; get(0) on an empty list throws here, with no
		// fallback.
		return AWUserSettings.getResponsesSMS().drivingResponses.get(0);
	}
	
	private void setDrivingSMSResponse(String newQuickReply) {
		CannedResponses smsResponses = AWUserSettings.getResponsesSMS();
		// Replaces the list with a single entry and stores the whole set. The view is updated too,
		// so a later storeChanges keeps the new text.
		smsResponses.drivingResponses = new ArrayList<String>();
		smsResponses.drivingResponses.add(newQuickReply);
		AWUserSettings.setResponsesSMS(smsResponses);
		
		quickReplyDrivingTextView.setText(newQuickReply);
	}
	
	private String getMeetingSMSResponse() {
		String meetingText = "";
		try {
			// Any exception, such as an empty or missing list, is logged and gives an empty
			// string.
			meetingText = AWUserSettings.getResponsesSMS().meetingResponses.get(0);
		} catch(Exception e) {
			AWException.log(e);
		}
		return meetingText;
	}
	
	private void setMeetingSMSResponse(String newQuickReply) {
		CannedResponses smsResponses = AWUserSettings.getResponsesSMS();
		// Same pattern as the driving setter: one-entry list, whole set stored, view updated for
		// later storeChanges calls.
		smsResponses.meetingResponses = new ArrayList<String>();
		smsResponses.meetingResponses.add(newQuickReply);
		AWUserSettings.setResponsesSMS(smsResponses);
		
		quickReplyMeetingTextView.setText(newQuickReply);
	}
}
