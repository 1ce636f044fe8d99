/*
 * Builds the e-mail filter screen for one account as a list whose length depends on the filter
 * mode. A header and one radio row per mode come first. When the mode is AllowNone, a second
 * header and a row summarising the label whitelist follow, and tapping that row opens
 * AWFragmentSettingsEmailLabels in the settings container. Choosing a mode writes it straight into
 * the settings given through setEmailAccountSettings, tells the delegate and redraws, which grows
 * or shrinks the list. setEmailAccountSettings must be called before the list first asks for its
 * count or views, since both read accountSettings.
 */
package com.cymenex.app.ui;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.cymenex.android.R;
import com.cymenex.app.ui.fragments.AWFragmentSettingsEmailLabels;
import com.cymenex.settings.EmailAccountSettings;
import com.cymenex.settings.EmailAccountSettings.EmailFilter.EmailWhiteListMode;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

public class SettingsEmailContactFilterListArrayAdapter extends ArrayAdapter {
	private EmailAccountSettings accountSettings;
	private TextView labelsItemTitle;
	/**
	 * ImmutableMap keeps insertion order, so keySet() yields AllowAll then AllowNone, and that
	 * order decides which radio row shows which mode.
	 */
	Map<EmailWhiteListMode, String> filters = ImmutableMap.of(EmailWhiteListMode.AllowAll, "All", EmailWhiteListMode.AllowNone, "Only Specific Labels");
	FragmentActivity parentActivity;

	public SettingsEmailContactFilterListArrayAdapter(Context ctx) {
		super(ctx, R.layout.settings_list_item_radio);
		// The context must be a FragmentActivity, since the labels row needs its support fragment
		// manager and this cast fails otherwise.
		this.parentActivity = (FragmentActivity) ctx;
	}
	public void setEmailAccountSettings(EmailAccountSettings accountSettings) {
		this.accountSettings = accountSettings;
	}
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View row = convertView;
		LayoutInflater inflater = LayoutInflater.from(getContext());
		// One cell per mode plus the header: with two modes this is 3, covering positions 0 to 2.
		int numFilterTypeCells = filters.keySet().toArray().length + 1;
		if (position < numFilterTypeCells) {
			// All rows share one view type, so a recycled row may be of another kind; such a row
			// is inflated anew.
			if (position == 0) {
				if (row == null || row.findViewById(R.id.settings_header_label) == null) {
					row = inflater.inflate(R.layout.settings_list_header_label, null);
				}
				((TextView) row.findViewById(R.id.settings_header_label)).setText("E-MAIL FILTER MODE");
			}
			else {
				// Position 1 maps to key 0 (AllowAll) and position 2 to key 1 (AllowNone).
				final EmailWhiteListMode filterItem = (EmailWhiteListMode)filters.keySet().toArray()[position - 1];
				if (row == null || row.findViewById(R.id.settings_alerts_list_item_radiobutton) == null) {
					row = inflater.inflate(R.layout.settings_list_item_radio, parent, false);
				}
				TextView filterTitle = (TextView)row.findViewById(R.id.settings_alerts_list_item_header); 
				filterTitle.setText(filters.get(filterItem));
				TextView filterSubTitle = (TextView)row.findViewById(R.id.settings_alerts_list_item_subheader); 

				ImageView filterImage = (ImageView)row.findViewById(R.id.settings_alerts_list_item_icon);

				if (filterItem.equals(EmailWhiteListMode.AllowAll)) {
					filterImage.setImageResource(R.drawable.ic_contact_large);
					filterSubTitle.setText("Show all unread e-mails");
				}
				else {
					filterImage.setImageResource(R.drawable.ic_label_large);
					filterSubTitle.setText("Only show e-mails from selected labels");
				}

				final RadioButton filterRadio = (RadioButton)row.findViewById(R.id.settings_alerts_list_item_radiobutton); 

				// The check state is set from the stored mode on every bind, since a recycled
				// radio may hold another row's state.
				if (filterItem.equals(accountSettings.filter.mode))
					filterRadio.setChecked(true);
				else filterRadio.setChecked(false);

				filterRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
				{
					public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) 
					{
						// Only the newly checked button writes the mode; the one being unchecked
						// just triggers the redraw.
						if (isChecked) {
							accountSettings.filter.mode = filterItem;
							if (delegate != null)
								delegate.EmailFilterSettingsChanged();
						}
						// Redrawing lets getCount switch between 3 and 5 rows, so the label rows
						// appear or vanish with the mode.
						notifyDataSetChanged();
					}
				});
				row.setOnClickListener(new OnClickListener() {

					public void onClick(View v) {
						RadioButton radio = (RadioButton)v.findViewById(R.id.settings_alerts_list_item_radiobutton); 
						// RadioButton.toggle() does nothing on a checked button, so tapping the
						// row of the already selected mode changes nothing.
						radio.toggle();
					}
				});
			}
		}
		else if (accountSettings.filter.mode.equals(EmailWhiteListMode.AllowNone)) {
			// With AllowNone, position 3 is the labels header and position 4 the labels row;
			// getCount stops at 5.
			if (position == numFilterTypeCells) {
				if (row == null || row.findViewById(R.id.settings_header_label) == null) {
					row = inflater.inflate(R.layout.settings_list_header_label, null);
				}
				((TextView) row.findViewById(R.id.settings_header_label)).setText("SELECTED LABELS");
			}
			else if (position == numFilterTypeCells + 1) {
				// This row is always inflated fresh, and its title view is kept in labelsItemTitle
				// so that updateEmailsLabelsList can later change the summary on screen.
				View labelsItem = inflater.inflate(R.layout.settings_list_item_sublabel, null);
				labelsItemTitle = (TextView)labelsItem.findViewById(R.id.settings_alerts_list_item_header);
				updateEmailsLabelsList();
				((TextView)labelsItem.findViewById(R.id.settings_alerts_list_item_subheader)).setText("Tap to select labels");
				((ImageView)labelsItem.findViewById(R.id.settings_alerts_list_item_icon)).setImageResource(R.drawable.ic_label_large);
				labelsItem.setOnClickListener(new OnClickListener() {

					public void onClick(View v) {
						FragmentManager fm = parentActivity.getSupportFragmentManager();
						FragmentTransaction ft = fm.beginTransaction();	
						AWFragmentSettingsEmailLabels emailLabels = AWFragmentSettingsEmailLabels.create();
						emailLabels.setAccountSettings(accountSettings);
						ft.setCustomAnimations(R.anim.slide_left_on, R.anim.slide_left_off, R.anim.slide_right_on, R.anim.slide_right_off);
						// The back stack entry lets Back return from the labels fragment to this
						// screen, using the reverse slide animations set above.
						ft.addToBackStack(null);
						ft.replace(R.id.settings_activity_container, emailLabels);
						ft.commit();

					}				
				});
				row = labelsItem;
			}
		}
		return row;
	}
	@Override
	public int getCount() {
		// AllowNone gives 2 + 3 = 5 rows (two headers, two modes and the labels row); any other
		// mode gives 2 + 1 = 3.
		return accountSettings.filter.mode.equals(EmailWhiteListMode.AllowNone) ? filters.keySet().toArray().length + 3 : filters.keySet().toArray().length + 1;
	}
	public void updateEmailsLabelsList() {
		// Before any labels row has been bound, a detached title view is inflated so the method
		// can still run; the row built later replaces it.
		if (labelsItemTitle == null)
			labelsItemTitle = (TextView) parentActivity.getLayoutInflater().inflate(R.layout.settings_list_item_sublabel, null).findViewById(R.id.settings_alerts_list_item_header);

		// Summary text: an empty list gives "No labels selected", one label gives its name, and
		// [Work, Home, Travel] gives "Work and 2 more".
		if (accountSettings.filter.labelWhiteList.size() == 0)
			labelsItemTitle.setText("No labels selected");		
		else if (accountSettings.filter.labelWhiteList.size() == 1)
			labelsItemTitle.setText(accountSettings.filter.labelWhiteList.get(0));
		else {
			String firstLabelName = accountSettings.filter.labelWhiteList.get(0);
			int numRemainingLabels = accountSettings.filter.labelWhiteList.size() - 1;
			labelsItemTitle.setText(firstLabelName + " and " + numRemainingLabels + " more");
		}
	}


	/**
	 * Optional; when null, a mode change is saved into accountSettings without notifying anyone.
	 */
	public SettingsEmailFilterDelegate delegate;
	public interface SettingsEmailFilterDelegate { public void EmailFilterSettingsChanged(); }
}
