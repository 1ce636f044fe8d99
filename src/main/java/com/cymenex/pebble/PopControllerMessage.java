/*
 * Builds the outgoing message that pops the top window, with a four-byte body carrying only the
 * animate flag.
 */
package com.cymenex.pebble;

import java.nio.ByteBuffer;

public class PopControllerMessage extends OutMessage {
	boolean animate;

	public PopControllerMessage(boolean animate, OutMessageListener _listener) {
		super(_listener);
		this.animate = animate;
	}
	
	@Override
	protected ByteBuffer createBuffer() {
		ByteBuffer buffer = super.createBuffer();
		// Body layout: the flag byte (1 or 0), a zero pad byte, then a zero short, four bytes in
		// all, matching the +4 in calcMessageSize.
		buffer.put(animate ? (byte)1 : 0);
        buffer.put((byte)0);
        buffer.putShort((short)0);
        return buffer;
	}
	
	@Override
	protected int calcMessageSize() {
		return super.calcMessageSize() + 4;
	}
	
	@Override
	protected byte getKey() {
		return PebbleMessage.MessageKey.KEY_POP_WINDOW.value();
	}
}
