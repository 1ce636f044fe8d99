/*
 * E-mail settings screen. It shows a spinner until user settings arrive, then builds a
 * MergeAdapter with these parts in order: a header with an add-account button, the accounts list,
 * a "QUICK ACTIONS" header, and the action list. Add opens the account settings activity, edit
 * opens the Gmail or IMAP editor, and delete asks for confirmation, then stores the list without
 * that account and rebuilds. The list is rebuilt on every onResume, so changes made in the
 * launched activities show when the user returns.
 */
package com.cymenex.app.ui.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cymenex.android.R;
import com.cymenex.app.AWTutorial;
import com.cymenex.app.ui.SettingsEmailAccountListArrayAdapter;
import com.cymenex.app.ui.SettingsEmailActionListArrayAdapter;
import com.cymenex.app.ui.activities.AWActivityEmailAccountGmail;
import com.cymenex.app.ui.activities.AWActivitySettings;
import com.cymenex.settings.AWSettings;
import com.cymenex.settings.AWUserSettings;
import com.cymenex.settings.EmailAccountSettings;
import com.commonsware.cwac.merge.MergeAdapter;

import java.util.ArrayList;

public class AWFragmentSettingsEmail extends AWFragmentSettingsLoadingList
{
	TextView labelsItemTitle;

	public static AWFragmentSettingsEmail create() {
		return new AWFragmentSettingsEmail();
	}
	
	public AWFragmentSettingsEmail(){
		super(AWUserSettings.SETTINGS_RECEIVED_BROADCAST);
	}
	
	public void setTitle() {
		this.getActivity().getActionBar().setTitle("E-Mail");
	}

	@Override
	protected boolean isDataReady() {
		return AWUserSettings.settingsReceived;
	}
	
	
	@Override
	protected void createListView() {

		LayoutInflater layoutInflater = this.getActivity().getLayoutInflater();
		
		// Same override as in the calendar picker: every row reports as enabled.
		MergeAdapter mergeAdapter = new MergeAdapter() {
			public boolean areAllItemsEnabled() {
				return true;
			}
		};
		
		if (this.isDataReady()) {

			View accountsHeader = layoutInflater.inflate(R.layout.settings_email_accounts_header, null);
			View addAccountButton = accountsHeader.findViewById(R.id.addEmailAccountButton);
			addAccountButton.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v)
				{
					// The tutorial broadcast goes out on the tap itself, before the add-account
					// activity opens.
					LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent(AWTutorial.BROADCAST_ADDED_EMAIL_ACCOUNT));
					
					Intent intent = new Intent(getActivity(), AWActivitySettings.class);
					Bundle b = new Bundle();
					b.putString(AWActivitySettings.KEY_SETTINGS_LAYOUT, AWActivitySettings.SETTINGS_LAYOUT_EMAIL_ACCOUNT);
					b.putString(AWActivitySettings.KEY_SETTINGS_TITLE, "Add Email Account");
					intent.putExtras(b);
					startActivity(intent);
				}
			});
			mergeAdapter.addView(accountsHeader);
			
			SettingsEmailAccountListArrayAdapter emailAccountListArrayAdapter = new SettingsEmailAccountListArrayAdapter(getActivity(), new SettingsEmailAccountListArrayAdapter.AccountActionCallback() {
				
				@Override
				public void onEdit(int accountIndex) {
					
					// Accounts are reread from stored settings, so accountIndex counts in stored
					// order.
					ArrayList<EmailAccountSettings> accounts = AWSettings.getEmailAccounts(getActivity());
					
					EmailAccountSettings account = accounts.get(accountIndex);
					
					Bundle b = new Bundle();
					b.putInt(AWActivitySettings.KEY_SETTINGS_ACCOUNT_INDEX, accountIndex);
					
					Intent intent;
					
					// Only an exact "Gmail" type opens the Gmail screen; any other type goes to
					// the IMAP settings layout.
					if(account.accountType.equals("Gmail")) {
						intent = new Intent(getActivity(), AWActivityEmailAccountGmail.class);
					} else {
						intent = new Intent(getActivity(), AWActivitySettings.class);
						b.putString(AWActivitySettings.KEY_SETTINGS_LAYOUT, AWActivitySettings.SETTINGS_LAYOUT_IMAP);
						b.putString(AWActivitySettings.KEY_SETTINGS_TITLE, "IMAP Account Settings");
					}
					intent.putExtras(b);
					startActivity(intent);
					
				}
				
				@Override
				public void onDelete(final int accountIndex) {
					
					// A light Holo dialog theme is forced through a ContextThemeWrapper, whatever
					// the activity's theme.
					AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Light_Dialog));
					builder.setTitle("Remove this account?");
					// A null listener means No just closes the dialog.
					builder.setNegativeButton("No", null);
					builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
	
						@Override
						public void onClick(DialogInterface dialogInterface, int which) {
							ArrayList<EmailAccountSettings> accounts = AWSettings.getEmailAccounts(getActivity());
							
							ArrayList<EmailAccountSettings> newAccounts = new ArrayList<EmailAccountSettings>();
							
							// Copies every account except the chosen one: with 3 accounts and
							// index 1, entries 0 and 2 are kept.
							for(int i=0; i<accounts.size(); i++) {
								if(i != accountIndex) {
									newAccounts.add(accounts.get(i));
								}
							}
							
							AWSettings.setEmailAccounts(getActivity(), newAccounts);
							
							// Rebuilds the whole list so the removed account disappears at once.
							createListView();
						}});
					
					// Back dismisses the dialog without deleting.
					builder.setCancelable(true);
			
					builder.show();
					
				}
			});
	       mergeAdapter.addAdapter(emailAccountListArrayAdapter);
	       
	       View quickActionsHeader = layoutInflater.inflate(R.layout.settings_list_header_label, null);
	       TextView quickActionsHeaderTV = (TextView)quickActionsHeader.findViewById(R.id.settings_header_label);
	       quickActionsHeaderTV.setText("QUICK ACTIONS");
	       mergeAdapter.addView(quickActionsHeader);
			
			// add adapter for actions
	       SettingsEmailActionListArrayAdapter emailActionAdapter = new SettingsEmailActionListArrayAdapter(getActivity());
			// The spinner is hidden only after every section is built.
			progressBar.setVisibility(View.GONE);
			mergeAdapter.addAdapter(emailActionAdapter);
		} else { // show a spinner until the data is ready
			progressBar.setVisibility(View.VISIBLE);
		}
		
		// An adapter is set even while waiting, so the list shows no stale rows behind the
		// spinner.
		setListAdapter(mergeAdapter);
		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The retained instance keeps the fragment across activity re-creation; the list itself is
		// rebuilt in onResume.
		this.setRetainInstance(true);
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
		Bundle savedInstanceState) {
		
		View rootView = super.onCreateView(inflater, container, savedInstanceState);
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
		super.onStop();
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// Rebuilding on each resume picks up accounts added or edited in the activities started
		// above.
		createListView();
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}


}
