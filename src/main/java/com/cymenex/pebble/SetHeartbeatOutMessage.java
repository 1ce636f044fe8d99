/*
 * Builds the outgoing message that sets the heartbeat timing, as four shorts in a fixed order.
 */
package com.cymenex.pebble;

import java.nio.ByteBuffer;

public class SetHeartbeatOutMessage extends OutMessage {
	short interval;
	short onFailureInterval;
	short onTimeoutInterval;
	short numRetriesBeforeTimeout;
	
	/**
	 * Takes no listener, so the implicit no-argument OutMessage constructor is used.
	 */
	public SetHeartbeatOutMessage(short interval, short onFailureInterval, short onTimeoutInterval, short numRetriesBeforeTimeout) {
		this.interval = interval;
		this.onFailureInterval = onFailureInterval;
		this.onTimeoutInterval = onTimeoutInterval;
		this.numRetriesBeforeTimeout = numRetriesBeforeTimeout;
	}
	
	@Override
	protected ByteBuffer createBuffer() {
		ByteBuffer buffer = super.createBuffer();
		
		// The reader depends on this order: interval, onFailureInterval, onTimeoutInterval, then
		// numRetriesBeforeTimeout, two bytes each.
		buffer.putShort(interval);
        buffer.putShort(onFailureInterval);
        buffer.putShort(onTimeoutInterval);
        buffer.putShort(numRetriesBeforeTimeout);
        
        return buffer;
	}
	
	@Override
	protected int calcMessageSize() {
		// 8 = four shorts of 2 bytes, matching createBuffer.
		return super.calcMessageSize() + 8;
	}
	
	@Override
	protected byte getKey() {
		return PebbleMessage.MessageKey.KEY_SET_HEARTBEAT.value();
	}
	

}
