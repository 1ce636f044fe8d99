/*
 * Reads phone entries from the Android contacts provider into AWContact values and orders them by
 * SMS traffic read from the SMS content provider. getContacts returns every distinct phone number,
 * sorted by name with names holding an @ sign last. favoriteContacts builds a list deduplicated by
 * canonical number, sorts it with sortBySMSFrequencyOverPastMonth by messages from the last six
 * weeks, and keeps the top five. Numbers are matched through canonicalizePhoneNumber, which
 * compares only their last eight digits.
 */
package com.cymenex.app.ui;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.Telephony;
import android.telephony.PhoneNumberUtils;
import android.util.Log;

import com.cymenex.util.AWException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ContactsHelper {

    /**
     * Plain value holder. equals and hashCode look only at the raw phone number string, so entries
     * with different names or IDs but the same number string are equal and share one key in a
     * HashMap.
     */
    public static class AWContact {
        String displayName;
        String phoneNumber;
        long contactID;

        public String getDisplayName() {
            return displayName;
        }

        public void setDisplayName(String displayName) {
            this.displayName = displayName;
        }

        public String getPhoneNumber() {
            return phoneNumber;
        }

        public void setPhoneNumber(String phoneNumber) {
            this.phoneNumber = phoneNumber;
        }

        public long getContactID() {
            return contactID;
        }

        public void setContactID(long contactID) {
            this.contactID = contactID;
        }

        /**
         * Builds the photo subdirectory URI under Contacts.CONTENT_URI for contactID; any
         * exception while building leaves null.
         */
        public Uri getPhotoURI() {
            Uri rv = null;
            try {
                rv = Uri.withAppendedPath(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactID), Contacts.Photo.CONTENT_DIRECTORY);
            } catch (Exception e) {
            }
            return rv;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            AWContact awContact = (AWContact) o;

            // Null-safe: two contacts with null numbers are equal.
            if (phoneNumber != null ? !phoneNumber.equals(awContact.phoneNumber) : awContact.phoneNumber != null)
                return false;

            return true;
        }

        @Override
        public int hashCode() {
            return phoneNumber != null ? phoneNumber.hashCode() : 0;
        }
    }

    public static final long DAY_MILLIS = 86400000L;
    public static final long WEEK_MILLIS = 7 * DAY_MILLIS;
    /**
     * Six weeks is 6 × 7 × 86,400,000 = 3,628,800,000 ms, past the int limit of 2,147,483,647; the
     * L suffix on DAY_MILLIS keeps the products in long.
     */
    public static final long FAVORITE_CONTACT_CUTOFF_WINDOW_MILLIS = 6 * WEEK_MILLIS;

    private static final String contactsNameConstant;

    static {
        // Picked once when the class loads; the older branch names the column by its literal
        // string.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            contactsNameConstant = Contacts.DISPLAY_NAME;
        } else {
            contactsNameConstant = "display_name";
        }
    }


    /**
     * Column positions are fixed: getContacts reads the name at index 2, the number at 4 and the
     * contact ID at 5, so reordering this array changes what it reads.
     */
    private static final String[] PROJECTION = new String[]
            {
                    Phone._ID,
                    Phone.LOOKUP_KEY,
                    contactsNameConstant,
                    Phone.PHOTO_ID,
                    Phone.NUMBER,
                    Phone.CONTACT_ID,
            };

    /**
     * Sort key: names without an @ sign rank 1 and names with one rank 2, then by name, then by
     * number without case. So a plain name comes before any name holding an @, whatever their
     * letters.
     */
    private static String order = "CASE WHEN "
            + contactsNameConstant
            + " NOT LIKE '%@%' THEN 1 ELSE 2 END, "
            + contactsNameConstant
            + ", "
            + Phone.NUMBER
            + " COLLATE NOCASE";


    /**
     * Skips rows with an empty number and rows whose contact has no phone number.
     */
    private static String filter = Phone.NUMBER
            + " NOT LIKE ''"
            + " AND "
            + Phone.HAS_PHONE_NUMBER
            + " = 1";


    public static ArrayList<AWContact> getContacts(Context ctx) {
        Log.d("CymenexJS", "Get contacts");
        ArrayList<AWContact> contactList = new ArrayList<AWContact>();
        HashSet<String> seenPhoneNumbers = new HashSet<String>();

        ContentResolver cr = ctx.getContentResolver();
        Cursor cur = cr.query(Phone.CONTENT_URI, PROJECTION, filter, null, order);

        if (cur.moveToFirst()) {
            do {
                long contactID = cur.getLong(5);
                String name = cur.getString(2);
                String phoneNumber = cur.getString(4);

                AWContact contact = new AWContact();
                contact.setDisplayName(name);
                contact.setPhoneNumber(phoneNumber);
                contact.setContactID(contactID);

                // HashSet.add returns false for a number already seen, so the first row in sort
                // order wins. Only case is folded, not formatting, so 555 0100 and 5550100 both
                // stay.
                if (seenPhoneNumbers.add(contact.getPhoneNumber().toLowerCase())) {
                    contactList.add(contact);
                }
            } while (cur.moveToNext());
        }
        cur.close();
        return contactList;
    }

    // sorts contacts by the number of SMS messages whose person column matches the contact ID
    public static void brokenSortBySMSFrequency(final Context ctx, List<AWContact> contacts) {
        final ContentResolver resolver = ctx.getContentResolver();

        Collections.sort(contacts, new Comparator<AWContact>() {
            // Each count is cached in this map, so each distinct key costs one provider query per
            // sort. Keys follow AWContact.equals, so contacts sharing a number string share the
            // first count computed.
            private Map<AWContact, Integer> contactToSMSCount = new HashMap<AWContact, Integer>();
            private int smsCount(AWContact contact) {
                int rv;
                if (! contactToSMSCount.containsKey(contact)) {
                    String query = String.format("%s = ?", Telephony.Sms.Sent.PERSON);
                    String[] queryArgs = {String.format("%d", contact.getContactID())};
                    String[] projection = {Telephony.Sms.Sent.PERSON, Telephony.Sms.Sent.ADDRESS, Telephony.Sms.Sent.BODY};
                    Uri smsConversationsURI = Uri.parse("content://sms/");
                    Cursor cursor = resolver.query(smsConversationsURI, projection, query, queryArgs, null);
                    rv = cursor.getCount();
                    cursor.close();
                    contactToSMSCount.put(contact, rv);
                } else {
                    rv = contactToSMSCount.get(contact);
                }
                return rv;
            }

            @Override
            public int compare(AWContact lhs, AWContact rhs) {
                int rhsCount = smsCount(rhs);
                int lhsCount = smsCount(lhs);
                // Descending by count; counts are non-negative, so the subtraction cannot
                // overflow.
                return rhsCount - lhsCount;
            }
        });
    }

    /**
     * Reorders the list in place. Any exception is logged and swallowed; if it happens before the
     * sort, the list keeps its order.
     */
    public static void sortBySMSFrequencyOverPastMonth(final Context ctx, List<AWContact> contacts) {
        try {
            final ContentResolver cr = ctx.getContentResolver();

            // start by building a map from phone numbers to SMS counts for those phone numbers
            // contacts in this list will have 0 SMS count initially
            final Map<String, Integer> smsCountByNumber = new HashMap<String, Integer>();
            for (AWContact c : contacts) {
                String ph = c.getPhoneNumber();
                if (ph != null) {
                    smsCountByNumber.put(canonicalizePhoneNumber(ph), 0);
                }
            }

            // next, go and find SMS messages in the last FAVORITE_CONTACT_CUTOFF_WINDOW_MILLIS and count the number
            // of SMS messages that match to each phone number. We don't care about SMS messages
            // that don't match to a phone number already in the contact list
            String[] projection = {Telephony.Sms.Sent.ADDRESS};
            // The cutoff is now minus 3,628,800,000 ms, six weeks back.
            long cutoffDate = (new Date()).getTime() - FAVORITE_CONTACT_CUTOFF_WINDOW_MILLIS;
            String[] selectionArgs = {Long.toString(cutoffDate)};
            Uri smsConversationsURI = Uri.parse("content://sms/");
            Cursor cursor = cr.query(smsConversationsURI, projection, Telephony.Sms.DATE + " > ?", selectionArgs, null);
            // An empty cursor is already after the last row, so the loop does not run.
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                String addr = cursor.getString(0);
                if (addr != null) {
                    String ph = canonicalizePhoneNumber(addr);
                    // Messages from numbers outside the list are ignored, and contacts whose
                    // numbers share a canonical form share one count.
                    if (smsCountByNumber.containsKey(ph)) {
                        int count = smsCountByNumber.get(ph);
                        smsCountByNumber.put(ph, count + 1);
                    }
                }
            }
            cursor.close();

            // now we finally sort the list so that phone numbers that appear more frequently in SMS
            // get sorted to the top, those that don't appear go to the bottom
            Collections.sort(contacts, new Comparator<AWContact>() {

                @Override
                public int compare(AWContact lhs, AWContact rhs) {
                    String lhsPhone = canonicalizePhoneNumber(lhs.getPhoneNumber());
                    String rhsPhone = canonicalizePhoneNumber(rhs.getPhoneNumber());

                    Integer lhsCount = 0;
                    if (smsCountByNumber.containsKey(lhsPhone)) {
                        lhsCount = smsCountByNumber.get(lhsPhone);
                    }
                    Integer rhsCount = 0;
                    if (smsCountByNumber.containsKey(rhsPhone)) {
                        rhsCount = smsCountByNumber.get(rhsPhone);
                    }
                    // Higher counts come first. Ties return 0, and Collections.sort is stable, so
                    // tied contacts keep their incoming order.
                    return rhsCount - lhsCount;
                }
            });
        } catch (Exception e) {
            AWException.log(e);
        }
    }

    /**
     * Unlike getContacts, duplicates are judged by canonical number, and the query has no sort
     * order, so which row of a shared number is kept depends on the provider's row order.
     */
    public static ArrayList<AWContact> favoriteContacts(Context ctx) {
        ArrayList<AWContact> contacts = new ArrayList<AWContact>();
        Set<String> phoneNumbers = new HashSet<String>();
        Uri uri = Contacts.CONTENT_URI;
        String nameColumn;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            nameColumn = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? Contacts.DISPLAY_NAME : Contacts.DISPLAY_NAME;
        } else {
            nameColumn = "display_name";
        }
        String[] projection = new String[] { Phone.CONTACT_ID, nameColumn, Phone.NUMBER };
        String selection = String.format("%s='1'", Contacts.HAS_PHONE_NUMBER);
        ContentResolver cr = ctx.getContentResolver();
        Cursor cursor = cr.query(Phone.CONTENT_URI, projection, selection, null, null);
        // A fresh cursor sits before the first row, so moveToNext alone visits every row.
        for (; cursor.moveToNext(); ) {
            String phoneNumber = cursor.getString(2);
            if (phoneNumber != null) {
                String canonical = canonicalizePhoneNumber(phoneNumber);
                if (! phoneNumbers.contains(canonical)) {
                    phoneNumbers.add(canonical);
                    AWContact contact = new AWContact();
                    contact.setContactID(cursor.getLong(0));
                    contact.setDisplayName(cursor.getString(1));
                    contact.setPhoneNumber(phoneNumber);
                    contacts.add(contact);
                }
            }
        }
        cursor.close();
        sortBySMSFrequencyOverPastMonth(ctx, contacts);
        // Keeps at most five: a list of three returns all three, and a list of twenty returns its
        // first five after sorting.
        ArrayList<AWContact> rv = new ArrayList<AWContact>(5);
        for (AWContact contact : contacts) {
            rv.add(contact);
            if (rv.size() >= 5) {
                break;
            }
        }
        return rv;
    }

    /**
     * getStrippedReversed drops separators and reverses the string, and the cut keeps eight
     * characters, the last eight digits. For example 4155550123 and 14155550123 both become
     * 32105555, so numbers differing only in a leading country code match, as do any numbers
     * sharing their last eight digits.
     */
    private static String canonicalizePhoneNumber(String phoneNumber) {
        String rv = PhoneNumberUtils.getStrippedReversed(phoneNumber);
        if (rv.length() > 8) {
            rv = rv.substring(0, 8);
        }
        return rv;
    }
}
