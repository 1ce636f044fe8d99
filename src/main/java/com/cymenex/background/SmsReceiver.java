package com.cymenex.background;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import com.cymenex.models.ReceivedSms;
import com.cymenex.util.AWException;

import java.util.ArrayList;

/**
 * Declared in the manifest for SMS_RECEIVED. Hands each incoming SMS to CymenexService as message
 * 3005, as the debug screen does with its test SMS.
 */
public class SmsReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			// One broadcast carries the parts of one message, in order.
			SmsMessage[] parts = Telephony.Sms.Intents.getMessagesFromIntent(intent);
			StringBuilder text = new StringBuilder();
			for (SmsMessage part : parts) {
				text.append(part.getMessageBody());
			}
			// The timestamp is the one the SMS store keeps as date_sent, which the read-state
			// lookups in SMSUtils match on.
			ArrayList<ReceivedSms> messageList = new ArrayList<>();
			messageList.add(new ReceivedSms(text.toString(), parts[0].getOriginatingAddress(), parts[0].getTimestampMillis()));

			Intent serviceIntent = new Intent(context, CymenexService.class);
			serviceIntent.putExtra("message", 3005);
			serviceIntent.putExtra("smsObjects", messageList);
			context.startService(serviceIntent);
		} catch (Exception e) {
			// A broadcast without readable PDUs carries no SMS.
			AWException.log(e);
		}
	}
}
