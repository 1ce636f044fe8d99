/*
 * Binds the email account rows of a settings list. Each row is built from the account stored at
 * the same position in AWSettings and from the listener status the running CymenexService reports
 * for that position, so both are taken to be in the same order. Taps go back as positions through
 * AccountActionCallback, which decides what edit and delete do.
 */
package com.cymenex.app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.cymenex.android.R;
import com.cymenex.background.AbstractMailListener.Status;
import com.cymenex.background.CymenexService;
import com.cymenex.settings.AWSettings;
import com.cymenex.settings.EmailAccountSettings;

public class SettingsEmailAccountListArrayAdapter extends ArrayAdapter {
	private AccountActionCallback mCallback;
	public SettingsEmailAccountListArrayAdapter(Context ctx, AccountActionCallback callback) {
		super(ctx, R.layout.settings_list_item_sublabel);
		this.mCallback = callback;
	}
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A new row is inflated on every call and convertView is never reused, so no state from an
		// earlier row can carry into this one.
		LayoutInflater inflater = LayoutInflater.from(getContext());
		int resource = R.layout.settings_list_item_email_account;
		View row = inflater.inflate(resource, parent, false);
		EmailAccountSettings accountSettings = AWSettings.getEmailAccount(getContext(), position);
		TextView userNameText = (TextView) row.findViewById(R.id.settings_email_account_item_text);
		userNameText.setText(accountSettings.userName);
		Status status = CymenexService.getInstance().getMailService().getListenerStatus(position);
		String statusString = "Connected";
		// A disabled account reads "Disabled" whatever its listener reports; only enabled accounts
		// map Disconnected to an error and Connecting to a progress label, and any other status
		// shows "Connected".
		if(!accountSettings.enabled)
			statusString = "Disabled";
		else if(status == Status.Disconnected)
			statusString = "Error connecting";
		else if(status == Status.Connecting)
			statusString = "Connecting...";
		TextView subLabel = (TextView) row.findViewById(R.id.settings_email_account_item_subheader);
		subLabel.setText(statusString);
		// The primary account gets no delete button; INVISIBLE rather than GONE keeps the button's
		// space in the row layout.
		if(accountSettings.primary)
			((ImageButton)row.findViewById(R.id.settings_email_account_delete)).setVisibility(View.INVISIBLE);
		else {
			((ImageButton)row.findViewById(R.id.settings_email_account_delete)).setVisibility(View.VISIBLE);
			((ImageButton)row.findViewById(R.id.settings_email_account_delete)).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					mCallback.onDelete(position);
				}
			});
		}
		row.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mCallback.onEdit(position);
			}
		});
		return row;
	}
	@Override
	public int getCount() {
		// The count is read from settings on each call rather than from the adapter's own item
		// list, so a notifyDataSetChanged after accounts change is enough to refresh the rows.
		return AWSettings.getEmailAccounts(getContext()).size();
	}
	public interface AccountActionCallback {
		public void onEdit(int accountPos);
		public void onDelete(int accountPos);
	}
}
