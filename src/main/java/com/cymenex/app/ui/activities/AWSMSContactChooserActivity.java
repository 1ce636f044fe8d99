/*
 * Shows a searchable list of contacts from which the user picks SMS favorites. The activity only
 * hosts a retained list fragment. Each time the fragment is paused, the current selection replaces
 * the stored quick contacts, is sorted by past-month SMS frequency, is reported to analytics and
 * is saved. A local broadcast is also sent when at least one contact is chosen. The search box
 * filters the list adapter.
 */
package com.cymenex.app.ui.activities;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.cymenex.android.R;
import com.cymenex.app.AWTutorial;
import com.cymenex.app.ui.ContactsHelper;
import com.cymenex.app.ui.SettingsSMSContactListAdapter;
import com.cymenex.settings.AWSettings;
import com.cymenex.util.AWLog;
import com.cymenex.util.Analytics;

import java.util.ArrayList;

import org.json.JSONObject;

public class AWSMSContactChooserActivity extends FragmentActivity { 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact_chooser);

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setBackgroundDrawable(getResources().getDrawable(R.color.cymenex_background));
		actionBar.setIcon(R.drawable.ic_sms_small);
		actionBar.setTitle("Favorite Contacts");
		actionBar.show();
		
		// On recreation the fragment manager restores the existing fragment, so it is added only
		// on first creation to avoid a second copy.
		if(savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(R.id.container, new ContactsListFragment()).commit();
		}
	}

	public static class ContactsListFragment extends ListFragment {

		private SettingsSMSContactListAdapter adapter;
		private EditText searchEditText;

		/**
		 * Loads the full contact list and replaces the list adapter. It runs from onCreateView, so
		 * each new view gets a freshly loaded adapter.
		 */
		private void getContacts() {
			AWLog.d("Create adapter");
			ArrayList<ContactsHelper.AWContact> contacts = ContactsHelper.getContacts(getActivity());

			adapter = new SettingsSMSContactListAdapter(getActivity(), android.R.layout.simple_list_item_1, contacts);
			setListAdapter(adapter);
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			// Retain the fragment and its loaded contacts across configuration changes
			setRetainInstance(true);

			super.onCreate(savedInstanceState);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_contact_chooser, container, false);

			searchEditText = (EditText)rootView.findViewById(R.id.contactsSearchTextView);

			// The watcher uses the adapter field, which getContacts fills right after this line.
			searchEditText.addTextChangedListener(searchTextWatcher);
			
			getContacts();

			return rootView;
		}

		@Override
		public void onPause() {
			super.onPause();

			// The saving steps below run on every pause, including plain backgrounding, and not
			// only when the chooser is closed.
			ArrayList<ContactsHelper.AWContact> selectedContacts = adapter.getSelectedContacts();

			// Store contacts
			AWSettings.SMSSettings smsSettings = AWSettings.getSmsSettings(getActivity());
			// The selection replaces the stored list outright. Sorting then runs on that same
			// list, so the saved favorites stay in frequency order.
			smsSettings.quickContacts = selectedContacts;

			// Sort
			ContactsHelper.sortBySMSFrequencyOverPastMonth(getActivity(), smsSettings.quickContacts);

			// Analytics errors are swallowed, so the broadcast and the settings save below still run.
			try {
				Analytics.setPersistentProperty("num_favorite_contacts", selectedContacts.size());
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("num_favorite_contacts", selectedContacts.size());
				Analytics.setSuperProperties(jsonObject);
				Analytics.trackEvent("Updated Favorite Contacts", jsonObject);
				Analytics.flush();
			}
			catch (Exception e) {
			}
			// The broadcast fires only for a non-empty selection. An empty selection is still
			// saved.
			if(selectedContacts.size() > 0) {
				LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent(AWTutorial.BROADCAST_ADDED_FAVORITE_CONTACT));
			}

			// Saved last, so the stored settings hold the sorted list whatever happened with
			// analytics above.
			AWSettings.setSmsSettings(getActivity(), smsSettings);
		}

		/////////////////////////////////////////////////////
		// Search
		/////////////////////////////////////////////////////

		private TextWatcher searchTextWatcher = new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				AWLog.d("Filtering text: " + s);

				// Runs on every keystroke. The adapter's Filter does the matching off the UI
				// thread and then updates the list.
				adapter.getFilter().filter(s.toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		};
	}
}
