package com.cymenex.pebble;

import android.content.Context;
import android.util.Log;

import com.cymenex.util.Profiler;

import java.nio.ByteBuffer;

/**
 * Base for messages sent to the watch. Subclasses supply the key and append their payload after
 * the 4-byte header.
 */
public abstract class OutMessage extends PebbleMessage {

	public static final int MAX_MESSAGE_SIZE = 108;

	OutMessageListener listener = null;

	private int numFailedAttempts = 0;

	public OutMessage() {
		super();
	}

	public OutMessage(OutMessageListener _listener) {
		super();
		this.listener = _listener;
	}

	public void failedSending() {
		Log.e("CymenexJS", "Failed sending message with key: " + getKey());
		numFailedAttempts++;
	}

	public int getNumFailedAttempts() {
		return numFailedAttempts;
	}


	/**
	 * Sized by calcMessageSize, so subclass overrides reserve room for their payload. The position
	 * is left after the header for them to append.
	 */
	protected ByteBuffer createBuffer(){

		ByteBuffer buffer = ByteBuffer.allocate(calcMessageSize());
		buffer.order(PebbleIO.endianess);

		// first byte is a -1
		buffer.put((byte) -1);

		// second byte is the value of the key
		buffer.put(getKey());

		// Third part is a 2 byte value specifying messageSize
		short msgSize = (short) calcMessageSize();
		buffer.putShort(msgSize);

		return buffer;

	}


	protected int calcMessageSize(){
		return headerSize();
	}

	public static int headerSize(){
		// -1 header (first byte is always a -1)
		// message key (second byte indicates the key)
		// datasize (third part is a 2 byte value specifying the buffersize (it should be equal to the calculated size)
		return 1 + 1 + 2;
	}

	/**
	 * Stops the "Sending MSG" profiler timer before notifying any listener.
	 */
	void onDelivered(Context context) {
		Profiler.stopTimer("Sending MSG");
		if (listener != null) {
			listener.onMessageDelivered(context, this);
		}
	}

	void onFailed(Context context) {
		if (listener != null) {
			listener.onMessageFailed(context, this);
		}
	}

}
