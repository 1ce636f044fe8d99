/*
 * Decodes an incoming remote-event message whose body is a single listener id.
 */
package com.cymenex.pebble;

import java.nio.ByteBuffer;

public class RemoteEventInMessage extends InMessage {
	
	public int getListenerId() {
		return listenerId;
	}



	int listenerId;
	
	@Override
	protected byte getKey() {
		return PebbleMessage.MessageKey.KEY_REMOTE_EVENT.value();
	}



	@Override
	public void onDeserialize(ByteBuffer msgBuffer) {
	    // Reads four bytes from the buffer's current position in its set byte order; fewer than
	    // four remaining throws BufferUnderflowException.
	    listenerId = msgBuffer.getInt();
	}

}
