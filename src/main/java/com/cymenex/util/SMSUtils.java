/*
 * Wraps the Android SMS, contacts and activity APIs so callers can send a text, read or set the
 * read flag of an inbox message, map between phone numbers, contact names and email addresses, and
 * open a compose screen. Each provider query matches rows, reads the first column of the first row
 * it needs, and closes its cursors in finally blocks. Most methods catch their own failures and
 * then log them or return null or false. The overload of sendSMS that takes a Taxonomy.Node builds
 * on the plain sendSMS, then updates analytics counters and notifies an optional listener.
 */
package com.cymenex.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.telephony.SmsManager;

import com.cymenex.models.Taxonomy;
import com.cymenex.pebble_app.MessageConfirmationController;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

/**
 * Holds only static helpers and no fields, so calls share no state beyond the Android providers
 * they touch.
 */
public class SMSUtils {

    /**
     * Sending and recording the message sit in separate try blocks, so a failed send still writes
     * a sent row and a failed write does not undo the send. Passing null for both PendingIntents
     * means no callback reports the send or delivery result.
     */
    public static void sendSMS(final Context c, final String phoneNumber, final String message) {
        try {
            SmsManager sm = SmsManager.getDefault();
            // A text longer than one SMS goes as a multipart message.
            ArrayList<String> parts = sm.divideMessage(message);
            // divideMessage returns one part when the text fits in one segment, so the single-part
            // call is used then.
            if (parts.size() > 1) {
                sm.sendMultipartTextMessage(phoneNumber, null, parts, null, null);
            } else {
                sm.sendTextMessage(phoneNumber, null, message, null, null);
            }
        } catch (Exception ex) {
            AWException.log(ex);
        }
        try {
            ContentValues values = new ContentValues();
            values.put("address", phoneNumber);
            values.put("body", message);
            // Stamps the row with the time of this insert in epoch milliseconds, not the time the
            // network accepted the message.
            values.put(Telephony.TextBasedSmsColumns.DATE, new Date().getTime());
            c.getContentResolver().insert(Uri.parse("content://sms/sent"), values);
        } catch (Exception ex) {
            AWException.log(ex);
        }
    }

    /**
     * Matches an inbox row on exact sender address, body and date_sent, so time must equal the
     * stored send timestamp in milliseconds. If several rows match, only the first one returned is
     * marked read.
     */
    public static void markSMSRead(Context c, String sender, String message, long time) {
        try {
            String[] columns = {"_id", Telephony.TextBasedSmsColumns.ADDRESS, Telephony.TextBasedSmsColumns.BODY, Telephony.TextBasedSmsColumns.DATE_SENT};
            String selection = Telephony.TextBasedSmsColumns.ADDRESS + " = ? AND " + Telephony.TextBasedSmsColumns.BODY + " = ? AND " + Telephony.TextBasedSmsColumns.DATE_SENT + " = ?";
            // time+"" gives the decimal form the provider compares against, e.g. 1700L becomes
            // "1700".
            String [] selectionArgs = {sender, message, time+""};
            Cursor cursor = c.getContentResolver().query(Uri.parse("content://sms/inbox"), columns, selection, selectionArgs, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    String id = cursor.getString(0);
                    if (id != null) {
                        ContentValues values = new ContentValues();
                        values.put(Telephony.TextBasedSmsColumns.READ, true);
                        // The row is updated by its _id through the base sms URI rather than the
                        // inbox URI used for the query.
                        c.getContentResolver().update(Uri.parse("content://sms/"), values, "_id=?", new String[]{id});
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (Exception ex) {
            AWException.log(ex);
        }
    }

    /**
     * Uses the same three-column match as markSMSRead. Returns true only when the first matching
     * row has read equal to 1, and false when no row matches, the row is unread, or any exception
     * is logged.
     */
    public static boolean isSMSRead(Context c, String sender, String message, long time) {
        try {
            String[] columns = {Telephony.TextBasedSmsColumns.READ, Telephony.TextBasedSmsColumns.ADDRESS, Telephony.TextBasedSmsColumns.BODY, Telephony.TextBasedSmsColumns.DATE_SENT};

            String selection = Telephony.TextBasedSmsColumns.ADDRESS + " = ? AND " + Telephony.TextBasedSmsColumns.BODY + " = ? AND " + Telephony.TextBasedSmsColumns.DATE_SENT + " = ?";
            String [] selectionArgs = {sender, message, time+""};
            Cursor cursor = c.getContentResolver().query(Uri.parse("content://sms/inbox"), columns, selection, selectionArgs, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    int readState = cursor.getInt(0);
                    if (readState == 1) {
                        return true;
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (Exception ex) {
            AWException.log(ex);
        }
        return false;
    }

    public static String getContactName(Context c, String phoneNumber) {
        try {
            ContentResolver cr = c.getContentResolver();
            // Uri.encode keeps characters such as '+' and spaces intact inside the lookup path
            // segment.
            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
            Cursor cursor = cr.query(uri, new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
            try {
                // Returns null when no contact matches. Any RuntimeException, including one from a
                // null cursor, also yields null through the catch below.
                if (!cursor.moveToFirst()) {
                    return null;
                }
                return cursor.getString(0);
            } finally {
                cursor.close();
            }
        } catch (RuntimeException ex) {
            return null;
        }
    }

    /**
     * Falls back to the raw number, so callers always get something to show when the lookup finds
     * no name.
     */
    public static String getDisplayName(Context c, String phoneNumber) {
        String contactName = getContactName(c, phoneNumber);
        return contactName != null ? contactName : phoneNumber;
    }

    /**
     * Looks up contact IDs for the email, then reads the first phone row of each contact in cursor
     * order. It returns the first non-null number found, or null when none is found.
     */
    public static String getPhoneNumberFromEmail(Context c, String email) {
        try {
            ContentResolver cr = c.getContentResolver();
            Uri uri = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Email.CONTENT_LOOKUP_URI, Uri.encode(email));
            Cursor cursor = cr.query(uri, new String[]{ContactsContract.Data.CONTACT_ID}, null, null, null);

            try {
                if (!cursor.moveToFirst()) {
                    return null;
                }
                do {
                    try {
                        String contactId = cursor.getString(0);

                        // The contact ID is placed directly into the selection string instead of
                        // being passed as a selection argument.
                        Cursor phonesCursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER}, ContactsContract.Data.CONTACT_ID + " = " + contactId, null, null);
                        if (phonesCursor != null) {
                            try {
                                // When a contact has no phone rows, moveToFirst is false and
                                // getString throws. The inner catch then moves on to the next
                                // contact.
                                phonesCursor.moveToFirst();
                                String number = phonesCursor.getString(0);
                                if (number != null) {
                                    return number;
                                }
                            } finally {
                                phonesCursor.close();
                            }
                        }
                    } catch (Exception ex) {
                        //ignore and try the next contact
                    }
                } while (cursor.moveToNext());
            } finally {
                cursor.close();
            }
        } catch (RuntimeException ex) {
            return null;
        }
        return null;
    }

    /**
     * Collects the first phone number of each row that matches the selection. It returns a number
     * only when exactly one was collected, and returns null for zero or several.
     */
    public static String getPhoneNumberFromContactName(Context c, String contactName) {
        try {
            ContentResolver cr = c.getContentResolver();
            Uri phones = ContactsContract.Data.CONTENT_URI;

            String[] projection = {ContactsContract.Data.CONTACT_ID};
            String selection = ContactsContract.CommonDataKinds.Phone.NUMBER + " = ?";
            String[] selectionArgs = {contactName};
            Cursor cursor = cr.query(phones, projection, selection, selectionArgs, null);

            // The list is not deduplicated. Two matching rows for the same contact add the same
            // number twice, so the size is 2 and the method returns null.
            ArrayList<String> phoneNumbers = new ArrayList<String>();

            try {
                if (!cursor.moveToFirst()) {
                    return null;
                }
                do {
                    try {
                        String contactId = cursor.getString(0);

                        Cursor phonesCursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER}, ContactsContract.Data.CONTACT_ID + " = " + contactId, null, null);
                        if (phonesCursor != null) {
                            try {
                                phonesCursor.moveToFirst();
                                String number = phonesCursor.getString(0);
                                if (number != null) {
                                    phoneNumbers.add(number);
                                }
                            } finally {
                                phonesCursor.close();
                            }
                        }
                    } catch (Exception ex) {
                        // A failing row is logged and skipped, and the remaining rows are still
                        // checked.
                        AWLog.e(ex.getMessage());
                    }
                } while (cursor.moveToNext());

            } finally {
                cursor.close();
            }

            //only return a phone number for this name if exactly one was found
            if (phoneNumbers.size() == 1) {
                return phoneNumbers.get(0);
            }
        } catch (RuntimeException ex) {
            return null;
        }
        return null;
    }

    public static void openMessageComposerOnPhone(Context c, String number, String initialText) {
        try {
            // The smsto scheme with the number as its path targets the composer at that recipient.
            String uri = "smsto:" + number;
            Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse(uri));
            i.putExtra("compose_mode", true);
            if (initialText != null) {
                i.putExtra(Intent.EXTRA_TEXT, initialText);
                // The text goes under both the standard EXTRA_TEXT key and the sms_body key.
                i.putExtra("sms_body", initialText);
            }
            // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            c.startActivity(i);
        } catch (Exception ex) {
            // Runs when the smsto intent cannot be started. It retries with a typed VIEW intent
            // that carries the address and body as extras.
            try {
                //fall back to the older SMS view intent
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setType("vnd.android-dir/mms-sms");
                i.putExtra("address", number);
                if (initialText != null) {
                    i.putExtra("sms_body", initialText);
                }
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                c.startActivity(i);
            } catch (Exception ex2) {
                AWException.log(ex2);
            }
        }
    }

    /**
     * Node properties are written first and stats properties second into one object, so a key
     * written by both ends with the stats value. If node throws, the stats step is skipped and the
     * partly filled object is still returned.
     */
    public static JSONObject createAnalyticsEventProperties(Taxonomy.Node node, Taxonomy.UserBehaviorStats stats) {
        JSONObject eventProperties = new JSONObject();

        try {
            node.storeAnalyticsProperties(eventProperties);
            stats.storeAnalyticsProperties(eventProperties);
        } catch (Exception ex) {
            AWException.log(ex);
        }

        return eventProperties;
    }

    /**
     * Sets stats.sentMessage before sending. Because the plain sendSMS logs its own errors, the
     * counters and the listener run even when the send failed.
     */
    public static void sendSMS(final Context c, final String number, final Taxonomy.Node node, final Taxonomy.UserBehaviorStats stats, final MessageConfirmationController.MessageActionListener messageListener) {
        stats.sentMessage = true;

        sendSMS(c, number, node.getFullMessage());

        // These three counters rise by 1 on every call. Only the branch below depends on whether
        // the message was a reply.
        Analytics.incrementSuperProperty(c, "Total Num SMS Actions", 1);
        Analytics.incrementSuperProperty(c, "Total Num IM Actions", 1);
        Analytics.incrementSuperProperty(c, "Num SMS Sent", 1);
        if (stats.reply) {
            Analytics.incrementSuperProperty(c, "Num SMS Replies Sent", 1);
            Analytics.incrementPersistentProperty("num_sms_quick_replies_sent", 1.0);
            Analytics.incrementPersistentProperty("Num IM Quick Replies Sent", 1.0);
        } else {
            Analytics.incrementPersistentProperty("Num SMS Quick Messages Sent", 1.0);
            Analytics.incrementSuperProperty(c, "Num SMS Quick Messages Sent", 1);
        }

        // Properties are built after sentMessage is set, so the stats are read with that flag
        // already true.
        Analytics.trackPebbleEvent("Sent SMS Quick Message", SMSUtils.createAnalyticsEventProperties(node, stats));

        // The listener is optional. When present, it is called last, after sending and analytics.
        if (messageListener != null) {
            messageListener.onMessageSent(c, node);
        }
    }
}
