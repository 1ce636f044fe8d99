/*
 * Edits one Gmail account's settings on a list screen and writes them back into the stored list of
 * email accounts. onCreate takes the account from the stored list at the index in the launching
 * intent or, when that index is -1, builds a new one from a JSON extra. The nested fragment builds
 * rows that read and change that same accountSettings object held on the activity. Each onPause
 * writes it back through updateAccount, which appends a new account once and remembers its index.
 * Verification runs GmailListener.test() on a background thread, and a recoverable authorization
 * error opens the intent it carries, then verifies again on return.
 */
package com.cymenex.app.ui.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cymenex.android.R;
import com.cymenex.app.AWTutorial;
import com.cymenex.app.ui.SettingsEmailContactFilterListArrayAdapter;
import com.cymenex.background.CymenexService;
import com.cymenex.background.GmailListener;
import com.cymenex.settings.AWSettings;
import com.cymenex.settings.EmailAccountSettings;
import com.cymenex.util.AWException;
import com.cymenex.util.Analytics;
import com.commonsware.cwac.merge.MergeAdapter;
import com.google.android.gms.auth.UserRecoverableAuthException;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class AWActivityEmailAccountGmail extends FragmentActivity {
	/**
	 * Shared by the activity and its fragment; the fragment's rows change it directly and
	 * updateAccount stores it.
	 */
	protected EmailAccountSettings accountSettings;
	/**
	 * Keeps onStart from verifying a new account again each time the same activity instance
	 * returns to the foreground.
	 */
	protected boolean validateOnEntryExecuted = false;
	private AccountSettingsFragment accountSettingsFragment;
	/**
	 * Position in the stored account list, or -1 for an account not yet stored; updateAccount
	 * replaces -1 with the appended position.
	 */
	protected int accountIndex = -1;
	/**
	 * Filled in by AccountSettingsFragment.onViewCreated, not by the activity.
	 */
	protected View enabledCell;
	protected View userNameCell;
	/**
	 * Request code for the authorization screen opened from validateAccount; onActivityResult
	 * matches on it.
	 */
	public static final int REQUEST_CODE = 8001;

	private CheckBox enabledCheckBox() {
		return (CheckBox) enabledCell.findViewById(R.id.settings_alerts_list_item_checkbox);
	}

	@Override
	protected void onResume() {
		super.onResume();
		setTitle("Gmail Account Settings");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cymenex_settings);

		// Only receivers registered with LocalBroadcastManager in this process get this broadcast.
		LocalBroadcastManager.getInstance(this)
				.sendBroadcast(new Intent(AWTutorial.BROADCAST_OPENED_EMAIL_ACCOUNT));

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setBackgroundDrawable(getResources().getDrawable(R.color.cymenex_background));
		actionBar.show();
		actionBar.setIcon(R.drawable.ic_mail_small);

		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();

		// commit() is asynchronous, so the fragment's onViewCreated, which reads accountSettings,
		// runs after the branch below has set it.
		accountSettingsFragment = new AccountSettingsFragment();
		ft.replace(R.id.settings_activity_container, accountSettingsFragment);
		ft.commit();

		// A screen made again (rotation) goes on with the index a save already gave a new account.
		accountIndex = savedInstanceState != null ? savedInstanceState.getInt(AWActivitySettings.KEY_SETTINGS_ACCOUNT_INDEX)
				: getIntent().getIntExtra(AWActivitySettings.KEY_SETTINGS_ACCOUNT_INDEX, -1);

		// -1 means adding, so the account is built from the JSON extra with the type fixed to
		// "Gmail"; e.g. {"enabled":true,"userName":"a@b"} gives an enabled Gmail account with that
		// user name.
		if (accountIndex == -1) {
			try {
				String accountDataString = getIntent().getStringExtra(AWActivitySettings.KEY_SETTINGS_ACCOUNT_SETTINGS);

				JSONObject accountData = new JSONObject(new JSONTokener(accountDataString));

				this.accountSettings = new EmailAccountSettings();
				accountSettings.accountType = "Gmail";
				accountSettings.enabled = accountData.getBoolean("enabled");
				accountSettings.userName = accountData.getString("userName");
			}
			catch (Exception e) {
				AWException.log(e);
			}
		} else {
			accountSettings = AWSettings.getEmailAccount(this, accountIndex);
		}
	}

	private void showAuthError() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle("Authorization error");
		TextView tv = new TextView(this);
		tv.setText("Unable to authorize account.  Please try again later.");
		alertDialog.setView(tv);
		alertDialog.setPositiveButton("OK", null);
		alertDialog.show();
	}

	/**
	 * Shows a dialog with a spinner while GmailListener.test() runs on a background thread, then
	 * swaps the spinner for a result line and relabels the Cancel button.
	 */
	private void validateAccount() {
		View alertContentView = getLayoutInflater().inflate(R.layout.dialog_verify_account, null);
		final ProgressBar progressBar = (ProgressBar) alertContentView
				.findViewById(R.id.progress_bar);
		final TextView statusTextView = (TextView) alertContentView.findViewById(R.id.status_text);

		final AlertDialog alertDialog = new AlertDialog.Builder(this)
				.setTitle("Verifying Gmail Account").setView(alertContentView)
				.setNeutralButton("Cancel", null).create();
		alertDialog.show();

		new AsyncTask<Void, Void, Void>() {
			// Written in doInBackground and read in onPostExecute; AsyncTask makes the background
			// write visible to the main-thread callback.
			private boolean success = false;

			@Override
			protected Void doInBackground(Void... params) {
				try {
					// Built from the activity's current accountSettings, so verification uses the
					// rows' edits even before they are stored.
					GmailListener listener = new GmailListener(null, accountSettings);

					this.success = listener.test();
				} catch (UserRecoverableAuthException e) {
					startActivityForResult(e.getIntent(), REQUEST_CODE);
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void aVoid) {
				super.onPostExecute(aVoid);
				statusTextView.setText(success ? "Successfully Connected" : "Connection Failed");
				progressBar.setVisibility(View.INVISIBLE);
				statusTextView.setVisibility(View.VISIBLE);
				// The neutral button was created with a null listener, so "OK" only closes the
				// dialog.
				alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setText("OK");
			}
		}.execute();
	}

	/**
	 * Reads the launching intent, not accountIndex, so it stays true even after updateAccount has
	 * given a new account an index.
	 */
	private boolean isAddingAccount() {
		int editedAccountIndex = getIntent().getIntExtra(
				AWActivitySettings.KEY_SETTINGS_ACCOUNT_INDEX, -1);
		return (editedAccountIndex == -1);
	}

	/**
	 * Reads the whole stored list, changes one entry and writes the whole list back. With two
	 * accounts stored, a new one is appended at index 2 and accountIndex becomes 2, so later calls
	 * replace that entry instead of appending again.
	 */
	private void updateAccount() {
		ArrayList<EmailAccountSettings> emailAccounts = AWSettings.getEmailAccounts(this);
		if (accountIndex != -1) {
			emailAccounts.set(accountIndex, accountSettings);
		} else {
			emailAccounts.add(accountSettings);
			accountIndex = emailAccounts.size() - 1;
			// Points the filter adapter at the account object that is now stored.
			accountSettingsFragment.setAccountSettings(accountSettings);
		}
		AWSettings.setEmailAccounts(this, emailAccounts);
	}

	private TextView userNameTextView() {
		return (TextView) userNameCell.findViewById(R.id.bigTextView);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Other request codes get only the superclass handling.
		if (requestCode == REQUEST_CODE) {
			if (resultCode == Activity.RESULT_OK) {
				validateAccount();
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Only a new account is verified on entry; an existing one is verified from the "Verify
		// Account" row.
		if (isAddingAccount() && !validateOnEntryExecuted) {
			validateOnEntryExecuted = true;
			validateAccount();
		}
	}

	@Override
	protected void onPause() {
		// Runs on every pause, so leaving, rotating or covering the screen stores the current
		// settings before the superclass pauses.
		updateAccount();
		super.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// onCreate restores this index instead of reading the intent, so a recreated screen edits
		// the stored entry rather than appending it again.
		outState.putInt(AWActivitySettings.KEY_SETTINGS_ACCOUNT_INDEX, accountIndex);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		onBackPressed();
		return true;
	}

	/**
	 * Builds the screen as one list: the enabled toggle, the user name, a verify row, then the
	 * contact filter rows, joined by a MergeAdapter.
	 */
	public static class AccountSettingsFragment extends ListFragment
			implements SettingsEmailContactFilterListArrayAdapter.SettingsEmailFilterDelegate {
		/**
		 * Kept so setAccountSettings can point it at another account object once a new account is
		 * first stored.
		 */
		private SettingsEmailContactFilterListArrayAdapter emailContactAdapter;

		/**
		 * Precondition: onViewCreated must have run, since the adapter is created there.
		 */
		public void setAccountSettings(EmailAccountSettings accountSettings) {
			this.emailContactAdapter.setEmailAccountSettings(accountSettings);
		}

		private void showEditTextPopup(String dialogTitle, String initialText,
				final TextView store, boolean isPassword) {
			LayoutInflater inflater = getActivity().getLayoutInflater();
			final EditText input = (EditText) inflater
					.inflate(isPassword ? R.layout.password_edit_text : R.layout.edit_text, null);
			input.setText(initialText);

			AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
			alertDialog.setTitle(dialogTitle);
			alertDialog.setView(input);
			alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					// Only the TextView is updated here. The keyboard is hidden at once; it would go
					// with the dialog anyway.
					store.setText(input.getText().toString());

					InputMethodManager imm = (InputMethodManager) getActivity()
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
				}
			});
			// The dialog's window asks for the keyboard, so the keyboard goes with the dialog
			// however it is closed.
			alertDialog.show().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

			input.requestFocus();
		}

		private void bindEditTextPopup(final String dialogTitle, View cell, int textViewId,
				final boolean isPassword) {
			final TextView store = (TextView) cell.findViewById(textViewId);
			cell.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					showEditTextPopup(dialogTitle, store.getText().toString(), store, isPassword);
				}
			});
		}

		@Override
		public void onViewCreated(View view, Bundle savedInstanceState) {
			super.onViewCreated(view, savedInstanceState);

			// Set the divider lines.
			getListView().setDivider(getResources().getDrawable(R.color.settings_divider_color));
			getListView().setDividerHeight(2);

			// Reports every row as enabled, whatever the merged pieces report.
			MergeAdapter mergeAdapter = new MergeAdapter() {

				@Override
				public boolean areAllItemsEnabled() {
					return true;
				}
			};
			// The fragment fills the activity's enabledCell and userNameCell. enabledCheckBox() and
			// userNameTextView() depend on this having run.
			final AWActivityEmailAccountGmail gmailActivity = (AWActivityEmailAccountGmail) this
					.getActivity();
			LayoutInflater inflater = getActivity().getLayoutInflater();

			/*
			 * Enabled
			 */
			gmailActivity.enabledCell = inflater.inflate(R.layout.settings_list_item_check, null);

			TextView enabledTextView = (TextView) gmailActivity.enabledCell
					.findViewById(R.id.settings_alerts_list_item_header);
			enabledTextView.setText("Enabled");

			final CheckBox enabledCheckbox = (CheckBox) gmailActivity.enabledCell
					.findViewById(R.id.settings_alerts_list_item_checkbox);

			// Set before the change listener is attached, so this initial value is not written
			// back.
			enabledCheckbox.setChecked(gmailActivity.accountSettings.enabled);
			// A tap anywhere on the row toggles the checkbox, which fires the change listener
			// below.
			gmailActivity.enabledCell.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					enabledCheckbox.toggle();
				}
			});
			enabledCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Only the in-memory settings change; onPause stores them.
					gmailActivity.accountSettings.enabled = isChecked;
				}
			});
			mergeAdapter.addView(gmailActivity.enabledCell);

			/*
			 * User name
			 */
			gmailActivity.userNameCell = inflater.inflate(R.layout.settings_list_2textfields, null);

			TextView userNameHeader = (TextView) gmailActivity.userNameCell
					.findViewById(R.id.smallTextView);
			userNameHeader.setText("Username");
			// Shows the user name only; this row gets no click handler.
			gmailActivity.userNameTextView().setText(gmailActivity.accountSettings.userName);

			mergeAdapter.addView(gmailActivity.userNameCell);

			/*
			 * Verify button
			 */
			View verifyCell = inflater.inflate(R.layout.settings_list_item_label, null);
			TextView verifyText = (TextView) verifyCell
					.findViewById(R.id.settings_alerts_list_item_label);
			verifyText.setText("Verify Account");
			verifyCell.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Verifies the settings as currently edited, even if they are not stored yet.
					gmailActivity.validateAccount();
				}
			});
			mergeAdapter.addView(verifyCell);

			/*
			 * Whitelist/blacklist
			 */
			emailContactAdapter = new SettingsEmailContactFilterListArrayAdapter(
					this.getActivity());
			// The adapter works on the same accountSettings object, so filter edits are part of
			// what onPause stores.
			emailContactAdapter.setEmailAccountSettings(gmailActivity.accountSettings);
			// Makes EmailFilterSettingsChanged below the adapter's change callback.
			emailContactAdapter.delegate = this;
			mergeAdapter.addAdapter(emailContactAdapter);

			setListAdapter(mergeAdapter);
		}

		@Override
		public void EmailFilterSettingsChanged() {
			JSONObject json = new JSONObject();
			try {
				json.put("Mode",
						((AWActivityEmailAccountGmail) this.getActivity()).accountSettings.filter.mode);
				json.put("Account Type", "Gmail");
			} catch (JSONException e) {
				// A failed put is logged and the event is still sent with whatever keys were
				// added.
				AWException.log(e);
			}
			Analytics.trackEvent("Changed Email Filter Mode", json);

			AWActivityEmailAccountGmail gmailActivity = (AWActivityEmailAccountGmail) this
					.getActivity();
			// A new account has no slot yet; its filter change stays in accountSettings until the
			// next onPause stores it.
			if (gmailActivity.accountIndex != -1) {
				gmailActivity.updateAccount();
			}
			// Any exception from getInstance, getMailService or the notification is swallowed, so
			// the local change stands either way.
			try {
				CymenexService.getInstance().getMailService().filterSettingsChanged();
			} catch (Exception e) {
				// The mail service may not be available; ignore.
			}
		}
	}
}
