/*
 * Sends the trigger-event key followed by the int value, so the message is 4 header bytes plus 4,
 * eight in total.
 */
package com.cymenex.pebble;

import java.nio.ByteBuffer;

public class OutMessageTriggerEvent extends OutMessage{
	
	int value = 0;
	
	public OutMessageTriggerEvent(int value)
	{
		super();
		this.value = value;
	}
	
	@Override
	protected byte getKey() {
		return MessageKey.KEY_TRIGGER_EVENT.value();
	}
	
	@Override
	protected int calcMessageSize() {
		return super.calcMessageSize() + 4; 
	}

	@Override
	protected ByteBuffer createBuffer()
	{
		ByteBuffer buffer = super.createBuffer();
		buffer.putInt(value);
		return buffer;
	}
	

}
