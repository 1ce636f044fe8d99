/*
 * Shows three fixed rows, one each for the up, select and down buttons, with the email action
 * currently bound to that button. Tapping a row opens a single-choice dialog of the four actions.
 * Picking one updates the cached field, writes it back into the stored EmailSettings and redraws
 * the list, so the subtitle shows the new title. The three cached actions are read from
 * AWUserSettings when the adapter is built.
 */
package com.cymenex.app.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cymenex.android.R;
import com.cymenex.settings.AWUserSettings;
import com.cymenex.settings.AWUserSettingsTypes.EmailAction;
import com.cymenex.settings.AWUserSettingsTypes.EmailSettings;

import java.util.Arrays;

public class SettingsEmailActionListArrayAdapter extends ArrayAdapter {


	public SettingsEmailActionListArrayAdapter(Context ctx) {
		super(ctx, R.layout.settings_list_item_sublabel);		
	}


	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Rows are recycled, and each call resets the title, subtitle, icon, tag and click
		// listener, so a reused row keeps nothing from its earlier position.
		View row = convertView;


		if (row == null) {
			LayoutInflater inflater = LayoutInflater.from(getContext());
			row = inflater.inflate(R.layout.settings_list_item_sublabel, parent, false);
		}

		TextView filterTitle = (TextView)row.findViewById(R.id.settings_alerts_list_item_header); 
		TextView subTitle = (TextView)row.findViewById(R.id.settings_alerts_list_item_subheader);
		ImageView filterImage = (ImageView)row.findViewById(R.id.settings_alerts_list_item_icon);

		// Position picks the button: 0 is up, 1 is select and 2 is down. getCount limits positions
		// to these three; any other position would return the row unchanged.
		if (position == 0) {
			filterTitle.setText("Up Button");
			subTitle.setText(upButtonAction.getTitle());
			filterImage.setImageResource(R.drawable.ic_up);
			row.setTag("UP");
			row.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					// indexOf gives -1 when the stored action is not in actions, and the dialog
					// then opens with nothing checked.
					int checkedIndex = Arrays.asList(actions).indexOf(upButtonAction);

					AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
					builder.setTitle("Choose Email Action");
					// Choosing an item doesn't close the dialog but saves at once, so the choice
					// stands even if the dialog is dismissed without pressing OK.
					builder.setSingleChoiceItems(actionTitles, checkedIndex, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialogInterface, int i) {
							upButtonAction = actions[i];
							// Settings are fetched, changed and stored whole, so the other two
							// button actions in the same EmailSettings are written back as they
							// were loaded.
							EmailSettings settings = AWUserSettings.getEmailSettings();
							settings.upButtonAction = upButtonAction;
							AWUserSettings.setEmailSettings(settings);
							// Redrawing makes getView read the updated field, so the row's
							// subtitle changes while the dialog is still open.
							notifyDataSetChanged();
						}
					});

					// OK only closes the dialog, since onDialogDismiss does nothing and the choice
					// was already saved.
					builder.setPositiveButton("OK", onDialogDismiss);
					AlertDialog alert = builder.create();
					alert.show();	

				}				
			});
		} else if(position == 1){
			filterTitle.setText("Select Button");
			subTitle.setText(selectButtonAction.getTitle());
			filterImage.setImageResource(R.drawable.ic_right);
			row.setTag("SELECT");
			row.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					int checkedIndex = Arrays.asList(actions).indexOf(selectButtonAction);

					AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
					builder.setTitle("Choose Email Action");
					builder.setSingleChoiceItems(actionTitles, checkedIndex, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialogInterface, int i) {
							selectButtonAction = actions[i];
							EmailSettings settings = AWUserSettings.getEmailSettings();
							settings.selectButtonAction = selectButtonAction;
							AWUserSettings.setEmailSettings(settings);
							notifyDataSetChanged();
						}
					});

					builder.setPositiveButton("OK", onDialogDismiss);
					AlertDialog alert = builder.create();
					alert.show();	

				}				
			});
		} else if (position == 2) {
			filterTitle.setText("Down Button");
			subTitle.setText(downButtonAction.getTitle());
			filterImage.setImageResource(R.drawable.ic_down);
			row.setTag("DOWN");
			row.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					int checkedIndex = Arrays.asList(actions).indexOf(downButtonAction);

					AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
					builder.setTitle("Choose Email Action");
					builder.setSingleChoiceItems(actionTitles, checkedIndex, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialogInterface, int i) {
							downButtonAction = actions[i];
							EmailSettings settings = AWUserSettings.getEmailSettings();
							settings.downButtonAction = downButtonAction;
							AWUserSettings.setEmailSettings(settings);
							notifyDataSetChanged();
						}
					});

					builder.setPositiveButton("OK", onDialogDismiss);
					AlertDialog alert = builder.create();
					alert.show();	

				}				
			});
		}         
		return row;
	}

	@Override
	public int getCount() {
		return 3;
	}
	/**
	 * Empty listener shared by all three dialogs' OK buttons; AlertDialog closes itself after a
	 * button is pressed.
	 */
	private DialogInterface.OnClickListener onDialogDismiss = new DialogInterface.OnClickListener() {

		public void onClick(DialogInterface dialogInterface, int i) {}
	};
	/**
	 * actions and actionTitles must stay in the same order, since the dialog's index i picks
	 * actions[i].
	 */
	private final EmailAction[] actions = new EmailAction[] {EmailAction.Star, EmailAction.Archive, EmailAction.MarkRead, EmailAction.Delete};
	private final String[] actionTitles = new String[] {EmailAction.Star.getTitle(), EmailAction.Archive.getTitle(), EmailAction.MarkRead.getTitle(), EmailAction.Delete.getTitle()};
	/**
	 * These three start from the stored settings at construction and are kept in step with each
	 * save, so getView doesn't read settings for every row.
	 */
	EmailAction upButtonAction = AWUserSettings.getEmailSettings().upButtonAction;
	EmailAction selectButtonAction = AWUserSettings.getEmailSettings().selectButtonAction;
	EmailAction downButtonAction = AWUserSettings.getEmailSettings().downButtonAction;

}
