/*
 * Holds the calendar helpers used by the card and page: formatting an event's time range, finding
 * a device contact for an attendee email, and running the quick-reply flow. That flow takes the
 * first attendee, looks up a contact, and sends the chosen canned reply by SMS when the contact
 * has a phone number, otherwise by email through the app's server. Either way it pushes a
 * QuickReplyController onto the ControllerStack, pops it once a reply is picked, and records
 * analytics for showing, sending, and for events with no attendees.
 */
package com.cymenex.pebble_app;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.cymenex.AWHTTPClient;
import com.cymenex.UIStructs.ControllerStack;
import com.cymenex.models.CalendarEvent;
import com.cymenex.server.AWJSONObjectResponseHandler;
import com.cymenex.util.AWException;
import com.cymenex.util.Analytics;
import com.cymenex.util.SMSUtils;

import java.util.ArrayList;
import java.util.Date;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class CalendarUtils {

    /**
     * Result of a lookup; phoneNumber is null when the contact has no phone rows, and displayName
     * may also be null.
     */
    public static class Contact {
        public String displayName;
        public String phoneNumber;
    }

    /**
     * Queries the contacts filter URI with the encoded email, then scans that contact's phone
     * rows. Any RuntimeException, such as reading from a cursor with no rows, turns into a null
     * result, so callers handle both null and a contact without a number.
     */
    public static Contact getContactFromEmail(Context ctx, String email) {

        Contact contact = null;
        try {

            ContentResolver resolver = ctx.getContentResolver();
            Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_FILTER_URI, Uri.encode(email));

            Cursor cursor = resolver.query(
                    uri,
                    null,
                    null,
                    null,
                    null);
            try {
                // Only the first matching contact is used when several match the email.
                cursor.moveToFirst();

                contact = new Contact();

                String displayName = cursor.getString(
                        cursor.getColumnIndex(
                                ContactsContract.Data.DISPLAY_NAME
                        )
                );

                // This row's _ID keys the phone query below on Phone.CONTACT_ID.
                String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Data._ID));

                Cursor phoneCursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + contactId, null, null);

                String contactNumber = null;
                // Mobile rows overwrite the choice; other types fill it only while empty. E.g.
                // rows home, mobile, work yield the mobile number; home, work yield home; with
                // several mobile rows the last one wins.
                while (phoneCursor.moveToNext()) {
                    String phoneNumber = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

                    int type = phoneCursor.getInt(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                    switch (type) {
                        case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE: {
                            // a mobile number is preferred over any other
                            contactNumber = phoneNumber;
                            continue;

                        }
                        default: {
                            if (contactNumber == null)
                                contactNumber = phoneNumber;

                        }
                    }


                }
                phoneCursor.close();
                contact.displayName = displayName;
                contact.phoneNumber = contactNumber;
            } finally {
                // Runs on success and on failure, before the outer catch maps an error to a null
                // contact.
                cursor.close();
            }
        } catch (java.lang.RuntimeException e) {
            contact = null;
        }
        return contact;
    }


    /**
     * actionPath records where the flow began ("user_selected_card" or "through_notification" from
     * the callers shown) and is copied into every analytics event. The attendee list must be
     * non-null; when it is empty, no controller is shown and only a NOOP event is tracked.
     */
    public static void showQuickReplyControllerForEvent(final Context ctx, final CalendarEvent calendarEvent, final String actionPath) {
        if (calendarEvent.getAttendees().size() > 0) {

            ArrayList<String> responses = calendarEvent.getCannedResponses();
            JSONObject eventProperties = new JSONObject();
            try {

                // The response count is stored now, but the event is sent only at the end, once
                // com_type is known.
                eventProperties.put("num_canned_responses", responses.size());
            } catch (JSONException e) {
                AWException.log(e);
            }

            // Only the first attendee is addressed, however many there are.
            final String contactEmail = calendarEvent.getAttendees().get(0);

            final CalendarUtils.Contact contact = CalendarUtils.getContactFromEmail(ctx, contactEmail);

            String comType;

            // SMS is chosen only when a contact with a phone number was found; the title names
            // them by display name, or by number when the name is null.
            if (contact != null && contact.phoneNumber != null) {
                String receiver;
                if (contact.displayName == null) {
                    receiver = contact.phoneNumber;
                } else {
                    receiver = contact.displayName;
                }

                QuickReplyController quickReplyController = new QuickReplyController(responses, "SMS to " + receiver, new QuickReplyController.QuickReplySelectedListener() {

                    @Override
                    public void onSelected(String reply) {

                        // Sends to the looked-up number, then pops the quick-reply controller this
                        // flow pushed.
                        SMSUtils.sendSMS(ctx, contact.phoneNumber, reply);
                        ControllerStack.popController(ctx, true);

                        JSONObject sendEventProperties = new JSONObject();
                        try {
                            sendEventProperties.put("action_path", actionPath);
                            sendEventProperties.put("com_type", "SMS");
                            Analytics.trackPebbleEvent("Send Calendar Quick Reply", sendEventProperties);
                        } catch (JSONException e) {
                            AWException.log(e);
                        }
                    }
                });
                ControllerStack.pushController(ctx, quickReplyController, true);


                comType = "SMS";

            } else {

                String receiver;
                // The title falls back to the raw attendee address when no contact or no name was
                // found; the mail always goes to that address.
                if (contact != null && contact.displayName != null) {
                    receiver = contact.displayName;
                } else {
                    receiver = contactEmail;
                }

                QuickReplyController quickReplyController = new QuickReplyController(responses, "Email to " + receiver, new QuickReplyController.QuickReplySelectedListener() {

                    @Override
                    public void onSelected(String reply) {

                        JSONObject emailProperties = new JSONObject();
                        try {

                            emailProperties.put("to", contactEmail);
                            emailProperties.put("subject", "Regarding " + calendarEvent.getTitle());

                            // A fixed signature is appended after the chosen reply.
                            String fullReply = reply + "\n\n\nSent from my Pebble Watch using Wristmate\n\nhttp://wristmate.example";

                            emailProperties.put("body", fullReply);
                        } catch (Exception e) {
                            AWException.log(e);
                        }


                        // Neither handler acts, so the controller is popped and the send tracked
                        // without waiting for the server's answer.
                        AWHTTPClient.postJSON("/user/email", emailProperties, new AWJSONObjectResponseHandler() {

                            @Override
                            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {

                                //TODO error?
                            }
                        });

                        ControllerStack.popController(ctx, true);


                        JSONObject sendEventProperties = new JSONObject();
                        try {
                            sendEventProperties.put("action_path", actionPath);
                            sendEventProperties.put("com_type", "email");
                            Analytics.trackPebbleEvent("Send Calendar Quick Reply", sendEventProperties);
                        } catch (JSONException e) {
                            AWException.log(e);
                        }
                    }
                });
                ControllerStack.pushController(ctx, quickReplyController, true);

                comType = "email";

            }

            // The shown event carries num_canned_responses, com_type and action_path, and is
            // tracked after the controller is pushed.
            try {
                eventProperties.put("com_type", comType);
                eventProperties.put("action_path", actionPath);
                Analytics.trackPebbleEvent("Show Calendar QuickActions", eventProperties);
            } catch (Exception e) {
                AWException.log(e);
            }
        } else {

            try {
                JSONObject eventProperties = new JSONObject();
                eventProperties.put("action_path", actionPath);
                Analytics.trackPebbleEvent("Calendar Quick Reply NOOP", eventProperties);
            } catch (Exception e) {
                AWException.log(e);
            }
        }
    }


    /**
     * Start and end are seconds since the epoch, scaled to milliseconds and formatted in the
     * device's default time zone; e.g. a 9:00 to 10:30 morning event gives "9:00am - 10:30am".
     */
    public static String getTimePeriodString(CalendarEvent calendarEvent) {
        // time period
        Date startDate = new Date(calendarEvent.getStartTime() * 1000);
        String startString = DateUtils.formatAMPM(startDate);


        Date endDate = new Date(calendarEvent.getEndTime() * 1000);
        String endString = DateUtils.formatAMPM(endDate);


        return startString + " - " + endString;
    }
}
