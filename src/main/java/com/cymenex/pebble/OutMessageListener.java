package com.cymenex.pebble;

import android.content.Context;

/**
 * Receives the outcome of sending an OutMessage. The message passed is the one that was sent.
 */
public interface OutMessageListener {
	/**
	 * Called after a message has been successfully delivered.
	 * The listener can be null in which case this will not be called.
	 */
	public void onMessageDelivered(Context context, OutMessage message);

	/**
	 * Called when a message has failed to be delivered.
	 * The listener can be null in which case this will not be called.
	 */
	public void onMessageFailed(Context context, OutMessage message);

}
