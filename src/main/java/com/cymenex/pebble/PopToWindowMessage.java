/*
 * Builds the outgoing message that pops back to a given window id, with an eight-byte body.
 */
package com.cymenex.pebble;

import java.nio.ByteBuffer;

public class PopToWindowMessage extends OutMessage {
	/**
	 * Boxed Integer that putInt unboxes, so a null id throws NullPointerException when the buffer
	 * is built.
	 */
	Integer windowId;
	boolean animate;
	
	public PopToWindowMessage(Integer windowId, boolean animate, OutMessageListener _listener) {
		super(_listener);
		this.windowId = windowId;
		this.animate = animate;
	}
	@Override
	protected ByteBuffer createBuffer() {
		ByteBuffer buffer = super.createBuffer();
		buffer.putInt(windowId);
        buffer.put(animate ? (byte)1 : 0);
        buffer.put((byte)0);
        buffer.putShort((short)0);
        
        return buffer;
	}
	
	@Override
	protected int calcMessageSize() {
		// 8 = 4-byte window id + 1 flag byte + 1 pad byte + 2-byte zero short.
		return super.calcMessageSize() + 8;
	}
	
	@Override
	protected byte getKey() {
		return PebbleMessage.MessageKey.KEY_POP_TO_WINDOW.value();
	}
}
