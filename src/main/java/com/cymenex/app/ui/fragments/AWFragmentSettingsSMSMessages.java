/*
 * Settings screen for outbound SMS shortcut messages and favorite contacts. The quick messages
 * come from the stored SMS settings and sit in a list adapter. Tapping a row edits it in a dialog,
 * and the add button appends a new one. Each change goes through storeChanges, which writes the
 * adapter's list back to the settings and reloads the user-defined messages. Every step that
 * touches the settings first checks the settings-received flag. onResume and onStop also tell the
 * watch manager that the send-SMS use case changed.
 */
package com.cymenex.app.ui.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cymenex.android.R;
import com.cymenex.app.ui.DynamicListView;
import com.cymenex.app.ui.SettingsQuickReplyArrayAdapter;
import com.cymenex.app.ui.activities.AWSMSContactChooserActivity;
import com.cymenex.background.CymenexService;
import com.cymenex.models.Taxonomy;
import com.cymenex.pebble_app.PebbleManager;
import com.cymenex.settings.AWSettings;
import com.cymenex.settings.AWUserSettings;
import com.cymenex.util.AWException;
import com.cymenex.util.Analytics;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class AWFragmentSettingsSMSMessages extends AWFragmentSettingsLoadingList {
	
	public static AWFragmentSettingsSMSMessages create() {
		return new AWFragmentSettingsSMSMessages();
	}

	@Override
	protected boolean isDataReady() { return AWUserSettings.settingsReceived; }
	
	public AWFragmentSettingsSMSMessages() {
		// Hands the base class the action of the broadcast that announces the user settings.
		super(AWUserSettings.SETTINGS_RECEIVED_BROADCAST);
	}
	
	/**
	 * Receives the field's text when the dialog's OK button is pressed; a dialog closed any other
	 * way never calls it.
	 */
	public interface QuickReplyEditHandler {
		public void onDialogDismiss(String newQuickReply);
	}
	
	private ImageButton addQuickReplyButton;
	private DynamicListView dynamicListView;
	private TextView favoriteContactsTextView;
	
	/**
	 * Opens the contact chooser; the favorites summary picks up the new choice in onResume when
	 * this screen comes back.
	 */
	private View.OnClickListener onClickSelectFavorites = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent i = new Intent(getActivity(), AWSMSContactChooserActivity.class);
			getActivity().startActivity(i);
		}
	}; 
	
	private AdapterView.OnItemClickListener onClickGeneralQuickReply = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> adapterView, View v, final int position, long id) {
			// The adapter is set in createListView, so a row can only be clicked after the
			// settings-backed adapter exists.
			final SettingsQuickReplyArrayAdapter adapter = (SettingsQuickReplyArrayAdapter) getListAdapter();
			
			String oldQuickReply = adapter.getItem(position);
			showEditDialogForQuickReply(oldQuickReply, new QuickReplyEditHandler() {
				@Override
				public void onDialogDismiss(String newQuickReply) {
					// Replaces the text at the same row; unlike adding, an empty result is kept as
					// an empty entry.
					adapter.updateItem(newQuickReply, position);
					JSONObject args = new JSONObject();
					try {
						args.put("num_quick_messages", adapter.getCount());
					} catch (JSONException e) {
						AWException.log(e);
					}
					Analytics.trackEvent("Updated SMS Quick Message", args);
					
					// Stores at once so the persisted list matches the adapter without waiting for
					// onStop.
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
					// An empty entry from the Add dialog is dropped, with nothing added, tracked
					// or stored.
					if (!newQuickReply.isEmpty()) {
						adapter.add(newQuickReply);
						JSONObject args = new JSONObject();
						try {
							args.put("num_quick_messages", adapter.getCount());
						} catch (JSONException e) {
							AWException.log(e);
						}
						Analytics.trackEvent("Added SMS Quick Message", args);
						
						storeChanges();
					}
				}
			});
		}
	};
	
	/**
	 * Builds the favorites summary from the stored contacts: zero gives "No contacts selected",
	 * one gives the first name, and four gives the first name plus " and 3 more".
	 */
	private void updateFavoriteContactsView() {
		AWSettings.SMSSettings smsSettings = AWSettings.getSmsSettings(getActivity());
		
		int numContacts = smsSettings.quickContacts.size();
		
		if(numContacts == 0) { 
			favoriteContactsTextView.setText("No contacts selected");
		} else if(numContacts == 1) {
			favoriteContactsTextView.setText(smsSettings.getFirstContactName());
		} else {
			String firstName = smsSettings.getFirstContactName();
			int numRemaining = numContacts - 1;
			favoriteContactsTextView.setText(firstName + " and " + numRemaining + " more");
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Both calls read the settings, so they wait until the data has arrived.
		if(isDataReady()) {
			updateFavoriteContactsView();
			pushChangesToWatch();
		}
	}

	@Override
	protected void createListView() {
		if(isDataReady()) {
			progressBar.setVisibility(View.GONE);
			AWSettings.SMSSettings smsSettings = AWSettings.getSmsSettings(getActivity());
			
			// Wraps the stored quickMessages list; storeChanges later reads the edited list back
			// through getItems.
			SettingsQuickReplyArrayAdapter adapater = 
					new SettingsQuickReplyArrayAdapter(getActivity(), smsSettings.quickMessages);
			dynamicListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			setListAdapter(adapater);
		
			dynamicListView.setOnItemClickListener(onClickGeneralQuickReply);
			
			updateFavoriteContactsView();
			
		} else {
			// Keeps the spinner showing while the settings are not ready.
			progressBar.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_cymenex_settings_sms_messages, null);
		
		addQuickReplyButton = (ImageButton) rootView.findViewById(R.id.addQuickReplyButton);
		dynamicListView = (DynamicListView) rootView.findViewById(android.R.id.list);
		
		addQuickReplyButton.setOnClickListener(onClickAddQuickReply);
		
		RelativeLayout favoriteContactsRelativeLayout = (RelativeLayout) rootView.findViewById(R.id.smsFavoritesLayout);
		favoriteContactsRelativeLayout.setOnClickListener(onClickSelectFavorites);
		favoriteContactsTextView = (TextView) rootView.findViewById(R.id.smsFavoritesListTextView);
		
		getActivity().getActionBar().setTitle("Outbound Messages");
		
		return rootView;
	}
	
	/**
	 * Reports the send-SMS use case to the watch manager as a settings change. Any exception, such
	 * as one from a missing service instance, is dropped so the lifecycle method that called it
	 * goes on.
	 */
	private void pushChangesToWatch() {
		try {
			CymenexService.getInstance().getPebbleManager().onUseCaseChanged(
					getActivity(),
					CymenexService.getInstance().getPebbleManager().getSendSMSUseCase(),
					PebbleManager.Source.SETTING_CHANGED);
		} catch(Exception e) {
		}
	}
	@Override
	public void onStop() {
		// Stores before pushing so the watch is told of the list as it is now.
		storeChanges();
		pushChangesToWatch();
		super.onStop();
	}
	
	private void storeChanges() {
		if(isDataReady()) {
			SettingsQuickReplyArrayAdapter adapter = (SettingsQuickReplyArrayAdapter) getListAdapter();
			ArrayList<String> messages = adapter.getItems();
			
			AWSettings.SMSSettings smsSettings = AWSettings.getSmsSettings(getActivity());
			// New count minus stored count: five stored and three left gives -2, which is tracked
			// as a deletion with a negative value. Equal or larger counts are not tracked here,
			// because additions are tracked when they are made.
			int changeCount = messages.size() - smsSettings.quickMessages.size();
			smsSettings.quickMessages = messages;
			
			
			AWSettings.setSmsSettings(getActivity(), smsSettings);
			
			if (changeCount < 0) {
				JSONObject args = new JSONObject();

				try {
					args.put("num_quick_messages", smsSettings.quickMessages.size());
					args.put("num_deleted_messages", changeCount);

				} catch (JSONException e) {
					e.printStackTrace();
				}
				Analytics.trackEvent("Deleted SMS Quick Messages", args);
			}	
			
			// Reloads the user-defined messages so they follow the list just stored.
			Taxonomy.reloadUserDefinedMessages(getActivity());
		}
	}
	
	private void showEditDialogForQuickReply(String initialQuickReplyText,
											 QuickReplyEditHandler handler) {
		helperForQuickReplyDialog("Edit Shortcut", initialQuickReplyText, handler);
	}
	
	private void showDialogForNewQuickReply(QuickReplyEditHandler handler) {
		helperForQuickReplyDialog("Add Shortcut", "", handler);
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
				// The text is read only when OK is pressed, then passed to the handler before the
				// keyboard is hidden.
				String newQuickReply = input.getText().toString();
				handler.onDialogDismiss(newQuickReply);
				
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
						Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(input.getWindowToken(), 0);			
			}
			
		};
		
		alertDialog.setPositiveButton("OK", dialogClickListener);
		
		// The dialog's window asks for the keyboard, so the keyboard goes with the dialog however
		// it is closed.
		alertDialog.show().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

		// Puts the cursor in the field so typing can start at once.
		input.requestFocus();
	}
}
