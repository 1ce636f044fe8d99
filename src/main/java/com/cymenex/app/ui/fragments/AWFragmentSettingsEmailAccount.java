/*
 * Shows a list of account types to choose when adding an email account, and sends the user on to
 * the matching setup screen. onViewCreated builds a header and four clickable rows in one
 * MergeAdapter. The Gmail row builds a dialog of device Google accounts not yet in use and hands
 * the chosen one to the Gmail activity as JSON. The other rows open the settings activity in IMAP
 * layout with the chosen type. Each path that opens a new screen also finishes the hosting
 * activity.
 */
package com.cymenex.app.ui.fragments;

import android.accounts.Account;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.cymenex.android.R;
import com.cymenex.app.ui.activities.AWActivityEmailAccountGmail;
import com.cymenex.app.ui.activities.AWActivitySettings;
import com.cymenex.server.AuthUtils;
import com.cymenex.settings.AWSettings;
import com.cymenex.settings.EmailAccountSettings;
import com.commonsware.cwac.merge.MergeAdapter;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class AWFragmentSettingsEmailAccount extends ListFragment {

	public static AWFragmentSettingsEmailAccount create() {
		return new AWFragmentSettingsEmailAccount();
	}

	/**
	 * Removes only the first account whose name matches, ignoring case. The break right after
	 * remove is required: continuing the for-each loop after a structural change would make the
	 * list iterator throw ConcurrentModificationException. A null name matches nothing, since
	 * equalsIgnoreCase returns false for null.
	 */
	private static void removeAccountNamed(ArrayList<Account> accounts, String accountName) {
		for (Account a: accounts) {
			if (a.name.equalsIgnoreCase(accountName)) {
				accounts.remove(a);
				break;
			}
		}
	}

	/**
	 * Packs the chosen account as a JSON string with userName set to the account name and enabled
	 * set to true, then passes it under the account-settings key of the settings activity. The
	 * current activity is finished, so going back skips this chooser.
	 */
	private void onGoogleAccountSelected(Account googleAccount) {
		Intent intent = new Intent(getActivity(), AWActivityEmailAccountGmail.class);
		JSONObject account = new JSONObject(); 
		try {
			account.put("userName",googleAccount.name);
			account.put("enabled", true);			
		}	catch(JSONException e) {}	

		intent.putExtra(AWActivitySettings.KEY_SETTINGS_ACCOUNT_SETTINGS, account.toString());
		getActivity().startActivity(intent);
		getActivity().finish();
	}

	/**
	 * Offers only device Google accounts that are neither the primary account nor an existing
	 * email account. For example, with device accounts a@x and b@x, primary A@x and existing b@x,
	 * both are removed, so the list is empty and the alert is shown.
	 */
	private void onGoogle() {
		//Find an account that we can add

		final ArrayList<Account> availableAccounts = new ArrayList<Account>();
		// The array is copied into an ArrayList because removeAccountNamed removes entries, which
		// a fixed-size Arrays.asList view would not allow.
		availableAccounts.addAll(Arrays.asList(AuthUtils.getGoogleAccounts(getActivity())));

		//remove primary account.
		String accountEmail = AWSettings.getPrimaryAccountEmail(getActivity().getApplicationContext());
		removeAccountNamed(availableAccounts, accountEmail);

		//remove all the other email accounts

		ArrayList<EmailAccountSettings> extantAccounts = AWSettings.getEmailAccounts(getActivity().getApplicationContext());

		for(int i=0, size=extantAccounts.size(); i<size;++i) {
			String userName = extantAccounts.get(i).userName;
			removeAccountNamed(availableAccounts, userName);
		}

		//IF we can't add any accounts, display an alert.

		if (availableAccounts.isEmpty()) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AlertDialog.Builder builder = 
							new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Light_Dialog));
					builder.setTitle("No Gmail accounts to add");
					builder.setMessage("You can only add Gmail accounts that have been added to your phone. For other accounts use IMAP.");
					builder.setCancelable(true);					
					AlertDialog alert = builder.create();
					alert.show();
				}
			});
		}

		//OTHERWISE, display an alert dialog from which they can select an account

		else {
			AlertDialog.Builder builder = 
					new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Light_Dialog));
			builder.setTitle("Choose an Account");
			builder.setCancelable(true);

			// accountNames keeps the order of availableAccounts, so the index `which` passed to
			// onClick points at the same Account in the list.
			String[] accountNames = new String[availableAccounts.size()]; 
			for(int i=0;i<accountNames.length;++i) {
				accountNames[i] = availableAccounts.get(i).name;					
			}	

			builder.setItems(accountNames, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					onGoogleAccountSelected(availableAccounts.get(which));
				}
			});
			AlertDialog alert = builder.create();
			alert.show();						
		}
	}

	/**
	 * Outlook, Yahoo and IMAP share the IMAP layout and differ only by accountType. The type also
	 * builds the title, so "Yahoo" gives "Add Yahoo Account".
	 */
	private void launchImapScreen(String accountType) {
		Intent intent = new Intent(getActivity(), AWActivitySettings.class);
		Bundle b = new Bundle();
		b.putString(AWActivitySettings.KEY_SETTINGS_LAYOUT, AWActivitySettings.SETTINGS_LAYOUT_IMAP);
		b.putString(AWActivitySettings.KEY_SETTINGS_TITLE, "Add " + accountType + " Account");
		b.putString("accountType", accountType);
		intent.putExtras(b);
		startActivity(intent);
		getActivity().finish();
	}

	private void onIMAP() {
		launchImapScreen("IMAP");
	}

	private void onOutlook() {
		launchImapScreen("Outlook");
	}

	private void onYahoo() {
		launchImapScreen("Yahoo");		
	}

	/**
	 * Each row is inflated without a parent and gets its own click listener. The rows are plain
	 * views in the MergeAdapter, so they do not use the list's item-click handling.
	 */
	private void addRow(MergeAdapter mergeAdapter, String name, View.OnClickListener onClickListener) {
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View row = inflater.inflate(R.layout.settings_list_item_label, null);
		TextView view = (TextView)row.findViewById(R.id.settings_alerts_list_item_label);
		view.setText(name);
		row.setOnClickListener(onClickListener);
		mergeAdapter.addView(row);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		getListView().setDivider(getResources().getDrawable(R.color.settings_divider_color));
		getListView().setDividerHeight(2);

		// areAllItemsEnabled is overridden to return true, so every item, header included, counts
		// as enabled.
		MergeAdapter mergeAdapter = new MergeAdapter() {
			@Override
			public boolean areAllItemsEnabled() {
				return true;
			}
		};

		LayoutInflater inflater = getActivity().getLayoutInflater();
		View header = inflater.inflate(R.layout.settings_list_header_label, null);
		TextView headerLabel = (TextView)header.findViewById(R.id.settings_header_label);
		headerLabel.setText("Account Type");
		mergeAdapter.addView(header);

		// Rows appear in the order added, below the "Account Type" header.
		addRow(mergeAdapter, "Gmail", new View.OnClickListener() {
			@Override public void onClick(View view){ onGoogle(); }
		});

		addRow(mergeAdapter, "Outlook/Hotmail", new View.OnClickListener() {
			@Override public void onClick(View view) { onOutlook(); }
		});

		addRow(mergeAdapter, "Yahoo", new View.OnClickListener() {
			@Override public void onClick(View view) { onYahoo(); }
		});

		addRow(mergeAdapter, "IMAP", new View.OnClickListener() {
			@Override public void onClick(View view) { onIMAP(); }
		});
		setListAdapter(mergeAdapter);

	}
}
