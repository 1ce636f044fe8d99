/*
 * Builds the outgoing message that names a list of window ids to pop, as a count followed by each
 * id.
 */
package com.cymenex.pebble;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class PopWindowsInStackMessage extends OutMessage {
	ArrayList<Integer> windowIdsToPop;
		
	public PopWindowsInStackMessage(ArrayList<Integer> windowIdsToPop, OutMessageListener _listener) {
		super(_listener);
		this.windowIdsToPop = windowIdsToPop;
	}
	
	@Override
	protected ByteBuffer createBuffer() {
		ByteBuffer buffer = super.createBuffer();
		
		// The count prefix lets the reader know how many ints follow; an empty list still writes
		// this 4-byte zero.
		buffer.putInt(windowIdsToPop.size());
		
		for (int i = 0; i < windowIdsToPop.size(); i ++) {
			buffer.putInt(windowIdsToPop.get(i));
		}
        
        return buffer;
	}
	
	@Override
	protected int calcMessageSize() {
		// Must match createBuffer. For example, three ids give 4 + 3 * 4 = 16 bytes after the
		// header.
		return super.calcMessageSize() + 4 + (windowIdsToPop.size() * 4);
	}

	@Override
	protected byte getKey() {
		return PebbleMessage.MessageKey.KEY_POP_WINDOWS_IN_STACK.value();
	}
}
