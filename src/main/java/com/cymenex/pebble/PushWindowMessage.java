/*
 * Sends a serialized window bundle to be pushed. It adds a four-byte animate block ahead of the
 * payload that WindowMessage writes.
 */
package com.cymenex.pebble;

import android.content.Context;

import com.cymenex.UIStructs.ResourceBundle;

import java.nio.ByteBuffer;

public class PushWindowMessage extends WindowMessage {
	boolean animate;
	
	public PushWindowMessage(Context c, ResourceBundle bundle, boolean animate, OutMessageListener _listener) {
		super(c, bundle, _listener);
		this.animate = animate;
	}
	
	@Override
	protected void onSerialize(ByteBuffer buffer) {
		// WindowMessage.createBuffer calls this before copying the bundle payload, so these four
		// bytes sit between the header and the bundle.
		buffer.put(animate ? (byte)1 : 0);
		buffer.put((byte)0);
        buffer.putShort((short)0);
    	
	}
	
	@Override
	protected int calcMessageSize() {
		// super here is WindowMessage's header plus payload length, so the +4 covers exactly the
		// bytes onSerialize writes.
		return super.calcMessageSize() + 4;
	}
	
	@Override
	protected byte getKey() {
		return PebbleMessage.MessageKey.KEY_PUSH_WINDOW.value();
	}
	
}
