/*
 * Sends a serialized window bundle that replaces an existing window. An eight-byte block with the
 * target id and a flag comes first, then WindowMessage appends the bundle payload.
 */
package com.cymenex.pebble;

import android.content.Context;

import com.cymenex.UIStructs.ResourceBundle;

import java.nio.ByteBuffer;

public class ReplaceWindowMessage extends WindowMessage {
	int windowIdToReplace;
	/**
	 * The initial 1 is always overwritten by the constructor, which maps true to 1 and false to 0.
	 */
	byte replaceLoadingWindow = 1;
	
	public int getWindowIdToReplace() {
		return windowIdToReplace;
	}

	public ReplaceWindowMessage(Context c, int windowIdToReplace, boolean replaceLoadingWindow, ResourceBundle bundle, OutMessageListener _listener) {
		super(c, bundle, _listener);
		this.windowIdToReplace = windowIdToReplace;
		this.replaceLoadingWindow = replaceLoadingWindow == false ? (byte)0 : (byte)1;
	}
	
	@Override
	protected void onSerialize(ByteBuffer buffer) {
		// Order is fixed for the reader: 4-byte window id, 1 flag byte, 1 zero pad byte, 2-byte
		// zero short.
		buffer.putInt(windowIdToReplace);
		buffer.put(replaceLoadingWindow);
		buffer.put((byte)0);
	    buffer.putShort((short)0);
	}
	
	@Override
	protected byte getKey() {
		return PebbleMessage.MessageKey.KEY_REPLACE_WINDOW.value();
	}
	
	@Override
	protected int calcMessageSize() {
		// +8 counts the block from onSerialize on top of WindowMessage's header plus payload
		// length.
		return super.calcMessageSize() + 8;
	}
}
