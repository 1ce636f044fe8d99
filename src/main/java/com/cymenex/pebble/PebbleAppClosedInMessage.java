package com.cymenex.pebble;

import java.nio.ByteBuffer;

public class PebbleAppClosedInMessage extends InMessage {

	/**
	 * Defaults to true when no value follows the header. Only a value of 1 keeps it true.
	 */
	boolean timeout = true;

	PebbleAppClosedInMessage() {
		super();
	}

	@Override
	public void onDeserialize(ByteBuffer msgBuffer) {
		try {
			timeout = msgBuffer.getInt() == 1;
		} catch (Exception e) {
			// The value may be missing. In that case timeout stays true.
		}
	}

	@Override
	protected byte getKey() {
		return PebbleMessage.MessageKey.KEY_PEBBLE_APP_CLOSED.value();
	}

	public boolean isTimeout() {
		return timeout;
	}
}
