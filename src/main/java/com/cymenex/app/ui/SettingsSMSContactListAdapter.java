/*
 * Backs a checkable, searchable list of phone contacts for the SMS settings screen. The
 * constructor copies the given contacts into a master list, marks the quick contacts stored in
 * AWSettings as selected and moves them to the front. getView draws each row and ticks its box
 * when its contact is in selectedContacts, and taps on the row or the box add or remove that
 * contact, which callers read back through getSelectedContacts. getFilter narrows the shown list
 * to contacts whose names contain the typed text, and resetData goes back to the full master list.
 */
package com.cymenex.app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.cymenex.android.R;
import com.cymenex.settings.AWSettings;
import com.cymenex.util.AWLog;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class SettingsSMSContactListAdapter extends ArrayAdapter<ContactsHelper.AWContact> implements Filterable {

    /**
     * Master list in display order; the filter always searches this list, and loadSelectedContacts
     * reorders it in place so that selected contacts come first.
     */
    private final LinkedList<ContactsHelper.AWContact> originalContactList;

    public SettingsSMSContactListAdapter(Context ctx,
                                         int textViewResourceId,
                                         List<ContactsHelper.AWContact> objects) {
        super(ctx, textViewResourceId, objects);
        // A copy, so the reordering done here does not touch the caller's list.
        originalContactList = new LinkedList<>(objects);
        // contactList starts as the same object, so the reordering done by loadSelectedContacts
        // shows up at once in getCount and getItem.
        contactList = originalContactList;
        selectedContacts = new ArrayList<>();
        // Must come after selectedContacts is created, because loadSelectedContacts adds the
        // stored quick contacts to it.
        loadSelectedContacts(ctx);
    }

    /**
     * The list that getCount, getItem and getView read: either originalContactList or the latest
     * filter result.
     */
    private List<ContactsHelper.AWContact> contactList;
    /**
     * Contacts whose boxes are ticked; membership is tested with contains and remove, so it
     * depends on AWContact's equals.
     */
    private ArrayList<ContactsHelper.AWContact> selectedContacts;

    @Override
    public int getCount() {
        return contactList.size();
    }

    @Override
    public ContactsHelper.AWContact getItem(int position) {
        return contactList.get(position);
    }

    public void resetData() {
        contactList = originalContactList;

        notifyDataSetChanged();
    }

    public ArrayList<ContactsHelper.AWContact> getSelectedContacts() {
        return selectedContacts;
    }

    public void setSelectedContacts(ArrayList<ContactsHelper.AWContact> contactsToSelect) {
        // Adds to the current selection rather than replacing it; a contact already present is
        // added again, and a later ArrayList.remove drops only one copy.
        selectedContacts.addAll(contactsToSelect);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(getContext());

        View row = convertView;

        if (row == null) {
            row = inflater.inflate(R.layout.settings_list_item_contact, parent, false);
        }

        final ContactsHelper.AWContact currentContact = getItem(position);

        TextView contactTitle = (TextView) row.findViewById(R.id.contactTitle);
        TextView contactSubtitle = (TextView) row.findViewById(R.id.contactSubtitle);
        ImageView contactPhoto = (ImageView) row.findViewById(R.id.contactImageView);
        final CheckBox checkBox = (CheckBox) row.findViewById(R.id.contactCheckBox);

        contactTitle.setText(currentContact.getDisplayName());
        contactSubtitle.setText(currentContact.getPhoneNumber());
        contactPhoto.setImageURI(currentContact.getPhotoURI());

        // Both states are set because row views are recycled, and a reused row would otherwise
        // keep the previous contact's tick.
        if (isContactSelected(position)) {
            checkBox.setChecked(true);
        } else {
            checkBox.setChecked(false);
        }

        // checkBoxClickListener reads the row position back from the tag
        row.setTag(position);
        checkBox.setTag(position);
        checkBox.setOnClickListener(checkBoxClickListener);

        // A tap on the row toggles the box itself and then updates the selection from the box's
        // new state.
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkBox.toggle();
                if (checkBox.isChecked()) {
                    selectedContacts.add(currentContact);
                } else {
                    selectedContacts.remove(currentContact);
                }
            }
        });

        return row;
    }

    private void loadSelectedContacts(Context ctx) {
        AWLog.d("LoadSelectedContacts");
        AWSettings.SMSSettings smsSettings = AWSettings.getSmsSettings(ctx);

        ArrayList<ContactsHelper.AWContact> quickContacts = smsSettings.quickContacts;

        // With no stored quick contacts the list keeps its given order and nothing starts
        // selected.
        if (quickContacts.size() > 0) {

            for (ContactsHelper.AWContact contact : quickContacts) {
                selectedContacts.add(contact);
            }

            // Each selected contact is moved from index x to the front, which shifts the entries
            // before it up by one, so x+1 still points at the next unvisited entry. Example: with
            // A and C selected, [A,B,C] becomes [A,B,C] at x=0 and [C,A,B] at x=2, so the last
            // selected contact found ends up first.
            for (int x = 0; x< originalContactList.size(); x++) {
                ContactsHelper.AWContact contact = originalContactList.get(x);
                if (selectedContacts.contains(contact)) {
                    originalContactList.remove(contact);
                    originalContactList.addFirst(contact);
                }
                notifyDataSetChanged();
            }
        }
    }

    private void selectContact(int position) {
        ContactsHelper.AWContact selectedContact = getItem(position);
        selectedContacts.add(selectedContact);
    }

    private void deselectContact(int position) {
        ContactsHelper.AWContact contact = getItem(position);
        selectedContacts.remove(contact);
    }

    private boolean isContactSelected(int position) {
        ContactsHelper.AWContact contact = getItem(position);
        return selectedContacts.contains(contact);
    }

    private View.OnClickListener checkBoxClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The tag is the Integer set in getView, and Integer.hashCode returns the wrapped int,
            // so this yields the row position; a tag of 4 gives 4.
            int position = v.getTag().hashCode();
            // A CheckBox toggles before its click listener runs, so this reads the state the user
            // just chose.
            boolean isChecked = ((CheckBox) v).isChecked();
            if (isChecked) {
                selectContact(position);
            } else {
                deselectContact(position);
            }

        }
    };

    private Filter contactFilter;

    @Override
    public Filter getFilter() {
        // A new Filter is built on each call. Android runs performFiltering on a worker thread and
        // publishResults on the UI thread, so contactList is only swapped on the UI thread.
        return new Filter() {

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                AWLog.d("Num results: " + results.count);
                // With zero matches contactList is left as it was and the view is only told the
                // data is invalid.
                if (results.count == 0) {
                    notifyDataSetInvalidated();
                } else {
                    contactList = (List<ContactsHelper.AWContact>) results.values;
                    notifyDataSetChanged();
                }
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                AWLog.d("FilterResults: " + constraint);
                FilterResults results = new FilterResults();
                // Case-insensitive substring match on the display name: "an" matches both "Anna"
                // and "Dan". Null or empty text yields the whole master list.
                if (constraint != null && constraint.length() != 0) {
                    List<ContactsHelper.AWContact> filterContacts = new ArrayList<>();
                    for (ContactsHelper.AWContact contact : originalContactList) {
                        if (contact.getDisplayName().toLowerCase().contains(constraint.toString().toLowerCase())) {
                            filterContacts.add(contact);
                        }
                    }
                    results.values = filterContacts;
                    results.count = filterContacts.size();
                } else {
                    results.values = originalContactList;
                    results.count = originalContactList.size();
                }
                return results;
            }
        };
    }
}
