/*
 * Decodes an incoming request to resend one window, whose body is a single window id.
 */
package com.cymenex.pebble;

import java.nio.ByteBuffer;

public class RequestResendWindowInMessage extends InMessage {
	int windowId;
	
	public int getWindowId() {
		return windowId;
	}



	@Override
	protected byte getKey() {
		return PebbleMessage.MessageKey.KEY_REQUEST_RESEND_WINDOW.value();
	}

	@Override
	public void onDeserialize(ByteBuffer msgBuffer) {
	    // Consumes one int; a short buffer throws BufferUnderflowException.
	    windowId = msgBuffer.getInt();
	}
}
