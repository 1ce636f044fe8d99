/*
 * Reads a four-byte layer id and then a one-byte page index, in the byte order the buffer is set
 * to.
 */
package com.cymenex.pebble;

import java.nio.ByteBuffer;

public class PaginationSelectInMessage extends InMessage {
	
	public int layerId;
	public byte pageIndex;
	
	PaginationSelectInMessage() {
		super();
	}
	
	@Override
	protected byte getKey() {
		return PebbleMessage.MessageKey.KEY_PAGINATION_LAYER_SELECT.value();
	}

	@Override
	public void onDeserialize(ByteBuffer msgBuffer) {
		layerId = msgBuffer.getInt();
		pageIndex = msgBuffer.get();
	}

}
