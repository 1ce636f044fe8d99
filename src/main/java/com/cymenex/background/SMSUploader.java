package com.cymenex.background;

import android.content.Context;
import android.database.Cursor;
import android.provider.Telephony;

import com.cymenex.AWHTTPClient;
import com.cymenex.server.AWJSONObjectResponseHandler;
import com.cymenex.server.ServerHelper;
import com.cymenex.util.AWException;
import com.cymenex.util.AWLog;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shares the user's SMS with the server when they chose to help improve the quick replies, and
 * asks the server to delete them when they change their mind.
 */
public class SMSUploader {

	private static final String SMS_PATH = "/user/sms";

	private Context context;

	public SMSUploader(Context context) {
		this.context = context;
	}

	/**
	 * Sends the received and sent messages of the SMS store, one object each with the phone number,
	 * text, timestamp (ms) and whether the user sent it.
	 */
	public void uploadSMS() {
		JSONArray smsArray = new JSONArray();
		String[] columns = {Telephony.Sms.ADDRESS, Telephony.Sms.BODY, Telephony.Sms.DATE, Telephony.Sms.TYPE};
		String selection = Telephony.Sms.TYPE + " = ? OR " + Telephony.Sms.TYPE + " = ?";
		String[] selectionArgs = {"" + Telephony.Sms.MESSAGE_TYPE_INBOX, "" + Telephony.Sms.MESSAGE_TYPE_SENT};
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(Telephony.Sms.CONTENT_URI, columns, selection, selectionArgs, null);
			while (cursor != null && cursor.moveToNext()) {
				JSONObject sms = new JSONObject();
				sms.put("phone", cursor.getString(0));
				sms.put("msg", cursor.getString(1));
				sms.put("timestamp", cursor.getLong(2));
				sms.put("sent", cursor.getInt(3) == Telephony.Sms.MESSAGE_TYPE_SENT);
				smsArray.put(sms);
			}
		} catch (Exception e) {
			AWException.log(e);
			return;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		AWHTTPClient.postJSON(SMS_PATH, smsArray, new AWJSONObjectResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				AWLog.d("Uploaded SMS successfully");
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				AWLog.d("Failed to upload SMS");
			}
		});
	}

	public void deleteSMS() {
		ServerHelper.sendClearSMSToServer();
	}
}
