/*
 * Edits one email account's settings as a list of tappable rows and saves them when the screen
 * pauses. onCreate loads an existing account by the index in the activity's intent, or makes a new
 * one whose type comes from the arguments. onViewCreated then builds the rows, and each text row
 * opens a popup that writes the typed value back into that row. The getters read values from those
 * row views, so they need onViewCreated to have run first. updateAccountSettings copies the values
 * into the shared account object, which onPause stores and the verify row tests on a background
 * task.
 */
package com.cymenex.app.ui.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cymenex.android.R;
import com.cymenex.app.AWTutorial;
import com.cymenex.app.ui.activities.AWActivitySettings;
import com.cymenex.background.IMAPPasswordMailListener;
import com.cymenex.settings.AWSettings;
import com.cymenex.settings.EmailAccountSettings;
import com.commonsware.cwac.merge.MergeAdapter;

import java.util.ArrayList;

public class AWFragmentSettingsIMAP extends ListFragment
{
	/**
	 * Row views inflated in onViewCreated, which the getters read text from; host and port stay
	 * null unless the account type is "IMAP".
	 */
	View userName;
	View host;
	View port;
	View password;
	View enabled;


	EmailAccountSettings accountSettings;
	/**
	 * -1 marks an account not yet in the stored list; storeSettings sets it to the new position
	 * once appended, so a later pause updates that entry instead of appending again.
	 */
	int accountIndex = -1;

	/**
	 * Holds the most recent verification dialog; each tap on the verify row replaces it.
	 */
	AlertDialog verificationDialog;

	public static AWFragmentSettingsIMAP create(Bundle parms)
	{
		AWFragmentSettingsIMAP fragment = new AWFragmentSettingsIMAP();
		fragment.setArguments(parms);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Sent on every creation, for new and existing accounts alike.
		LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent(AWTutorial.BROADCAST_ADDED_EMAIL_ACCOUNT));

		accountIndex = getActivity().getIntent().getIntExtra(AWActivitySettings.KEY_SETTINGS_ACCOUNT_INDEX, -1);

		if (accountIndex == -1)
		{
			accountSettings = new EmailAccountSettings();
			// Without arguments a new account defaults to the "IMAP" type.
			if (getArguments() != null) {
				accountSettings.accountType = getArguments().getString("accountType");
			}else {
				accountSettings.accountType = "IMAP";
			}
		}
		else
			accountSettings = AWSettings.getEmailAccount(getActivity(), accountIndex);

		// The title follows the type, e.g. "Yahoo account Settings".
		getActivity().setTitle(accountSettings.accountType + " account Settings");

		super.onCreate(savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * Only OK copies the text into store; there is no cancel button, so closing the dialog any
	 * other way leaves the row unchanged. The password flag picks the layout, and numbersOnly
	 * limits input to digits.
	 */
	private void showEditTextPopup(String dialogTitle, String oldString, final TextView store, boolean password, boolean numbersOnly)
	{
		LayoutInflater inflater = this.getActivity().getLayoutInflater();
		final EditText input = (EditText) inflater.inflate(password ? R.layout.password_edit_text : R.layout.edit_text, null);

		if (numbersOnly)
			input.setInputType(InputType.TYPE_CLASS_NUMBER);

		input.setText(oldString);

		AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());

		alertDialog.setTitle(dialogTitle);
  
		alertDialog.setView(input);

		// On pressing OK, copy the entered text into the cell
		alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				store.setText(input.getText().toString());
				InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
			}
		});

		// The dialog's window asks for the keyboard, so the keyboard goes with the dialog however
		// it is closed.
		alertDialog.show().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

		input.requestFocus();
	}

	/**
	 * The popup is seeded from the row's text at click time, so it always opens with the value
	 * currently shown.
	 */
	private void bindEditTextPopup(final String dialogTitle, View cell, int textViewId, final boolean password, final boolean numbersOnly)
	{
		final TextView store = (TextView) cell.findViewById(textViewId);

		cell.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showEditTextPopup(dialogTitle, store.getText().toString(), store, password, numbersOnly);
			}
		});
	}

	private String getUserName()
	{
		return ((TextView) userName.findViewById(R.id.bigTextView)).getText().toString();
	}

	private String getPassword()
	{
		return ((TextView) password.findViewById(R.id.bigTextView)).getText().toString();
	}

	/**
	 * Outlook and Yahoo use fixed servers and get no host row, so for "Yahoo" this returns
	 * "imap.mail.yahoo.com" while host is null. Any other type gives the row's text, or null when
	 * the row was never built.
	 */
	private String getHost()
	{
		return  accountSettings.accountType.equals("Outlook") ? "imap-mail.outlook.com" :
					accountSettings.accountType.equals("Yahoo") ? "imap.mail.yahoo.com" :
					this.host == null ||
					((TextView) host.findViewById(R.id.bigTextView)).getText() == null ?
					null : ((TextView) host.findViewById(R.id.bigTextView)).getText().toString();

	}

	/**
	 * Same rule as getHost: "993" for Outlook and Yahoo, otherwise the port row's text, or null
	 * without a row.
	 */
	private String getPort()
	{
		return	accountSettings.accountType.equals("Outlook") ||
				accountSettings.accountType.equals("Yahoo") ? "993" :
				this.port == null ||
				((TextView) this.port.findViewById(R.id.bigTextView)).getText() == null ?
				null : ((TextView) port.findViewById(R.id.bigTextView)).getText().toString();

	}

	private boolean getEnabled()
	{
		return ((CheckBox) enabled.findViewById(R.id.settings_alerts_list_item_checkbox)).isChecked();
	}

	/**
	 * All four values must be non-null and non-empty; the enabled box is not part of the check.
	 * For a type other than IMAP, Outlook or Yahoo, host is null, so this is false.
	 */
	private boolean hasValidSettings()
	{
		boolean result =
				getUserName() != null && !getUserName().equals("") &&
				getHost() != null && !getHost().equals("") &&
				getPort() != null && !getPort().equals("") &&
				getPassword() != null && !getPassword().equals("");

		return result;
	}

	/**
	 * Both the verify row and storeSettings call this first, so the test and the save see what the
	 * rows show.
	 */
	private void updateAccountSettings()
	{
		accountSettings.enabled = getEnabled();
		accountSettings.userName = getUserName();
		accountSettings.host = getHost();
		accountSettings.port = getPort();
		accountSettings.password = getPassword();
	}

	private void storeSettings()
	{
		FragmentActivity activity = getActivity();

		updateAccountSettings();

		// Reads the whole list, replaces or appends this account, then writes the whole list back.
		ArrayList<EmailAccountSettings> accounts = AWSettings.getEmailAccounts(activity);

		if (accountIndex != -1)	// Not New Account -->Update
			accounts.set(accountIndex, accountSettings);
		else 	// New Account
		{
			// The new index equals the old size, e.g. with 3 stored accounts the new one gets
			// index 3.
			accountIndex = accounts.size();
			accounts.add(accountSettings);
		}
		AWSettings.setEmailAccounts(activity, accounts);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		getListView().setDivider(this.getResources().getDrawable(R.color.settings_divider_color));
		getListView().setDividerHeight(2);

		// Create a new Adapter 
		MergeAdapter mergeAdapter = new MergeAdapter()
		{
			@Override
			public boolean areAllItemsEnabled()
			{
				return true;
			}
		};
		 
		final LayoutInflater inflater = this.getActivity().getLayoutInflater();
		   
		enabled = inflater.inflate(R.layout.settings_list_item_check, null);
		((TextView) enabled.findViewById(R.id.settings_alerts_list_item_header)).setText("Enabled");
		((CheckBox) enabled.findViewById(R.id.settings_alerts_list_item_checkbox)).setChecked(accountSettings.enabled);
		// A tap anywhere on the row toggles the box.
		enabled.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				((CheckBox) enabled.findViewById(R.id.settings_alerts_list_item_checkbox)).toggle();
			}
		});
		mergeAdapter.addView(enabled);

		// Only plain IMAP shows server and port rows; Outlook and Yahoo take fixed values from
		// getHost and getPort.
		if (accountSettings.accountType.equals("IMAP")) {
			host = inflater.inflate(R.layout.settings_list_2textfields, null);
			((TextView) host.findViewById(R.id.smallTextView)).setText("Server");
			((TextView) host.findViewById(R.id.bigTextView)).setText(accountSettings.host);
			bindEditTextPopup("Edit Server Address", host, R.id.bigTextView, false, false);
			mergeAdapter.addView(host);

			port = inflater.inflate(R.layout.settings_list_2textfields, null);
			((TextView) this.port.findViewById(R.id.smallTextView)).setText("Port");
			((TextView) this.port.findViewById(R.id.bigTextView)).setText(accountSettings.port);
			// Port input is limited to digits.
			bindEditTextPopup("Edit Port", port, R.id.bigTextView, false, true);
			mergeAdapter.addView(port);
		}

		userName = inflater.inflate(R.layout.settings_list_2textfields, null);
		((TextView) userName.findViewById(R.id.smallTextView)).setText("Username");
		((TextView) userName.findViewById(R.id.bigTextView)).setText(accountSettings.userName);
		bindEditTextPopup("Edit Username", userName, R.id.bigTextView, false, false);
		mergeAdapter.addView(userName);

		password = inflater.inflate(R.layout.settings_list_password, null);
		((TextView) password.findViewById(R.id.smallTextView)).setText("Password");
		((TextView) password.findViewById(R.id.bigTextView)).setText(accountSettings.password);
		// true selects the password layout for the popup.
		bindEditTextPopup("Edit Password", password, R.id.bigTextView, true, false);
		mergeAdapter.addView(password);


		View verifyCell = inflater.inflate(R.layout.settings_list_item_label, null);
		((TextView) verifyCell.findViewById(R.id.settings_alerts_list_item_label)).setText("Verify Account");
		verifyCell.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Copies the current row values into the account, so the test uses what is on
				// screen even though nothing is stored until pause.
				updateAccountSettings();

				View alertContentView = inflater.inflate(R.layout.dialog_verify_account, null);
				final ProgressBar progressBar = (ProgressBar) alertContentView.findViewById(R.id.progress_bar);
				final TextView statusTextView = (TextView) alertContentView.findViewById(R.id.status_text);
				verificationDialog = new AlertDialog.Builder(getActivity())
						.setTitle("Verifying Account Info")
						.setView(alertContentView)
						.setNeutralButton("Cancel",null)
						.create();
				// Cancel has no listener, so it only closes the dialog; the test already started
				// keeps running.
				verificationDialog.show();
				// Each test relabels its own dialog, not a later one opened by another tap.
				final AlertDialog thisDialog = verificationDialog;
				// The test runs off the main thread; onPostExecute runs on the main thread and
				// reads the success field set in the background.
				new AsyncTask<Void,Void,Void>()
				{
					private boolean success = false;
					@Override
					protected Void doInBackground(Void... params)
					{
						// The listener gets the same account object that updateAccountSettings
						// just filled.
						IMAPPasswordMailListener listener = new IMAPPasswordMailListener(null,accountSettings);
						success = listener.test();
						return null;
					}

					@Override
					protected void onPostExecute(Void aVoid)
					{
						super.onPostExecute(aVoid);
						statusTextView.setText(success ? "Successfully Connected" : "Connection Failed");
						progressBar.setVisibility(View.INVISIBLE);
						statusTextView.setVisibility(View.VISIBLE);
						// Once a result is shown, the button label changes from Cancel to OK.
						thisDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setText("OK");
					}
				}.execute();
			}
		});
		mergeAdapter.addView(verifyCell);

		setListAdapter(mergeAdapter);
	}

	@Override
	public void onPause()
	{
		// Saves only when all four values are filled; otherwise edits are dropped, e.g. a new
		// account with an empty password is never added.
		if (hasValidSettings())
			storeSettings();
		super.onPause();
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}
}
