/*
 * Base for actions fired by an event: the base struct fields come first, then the trigger Event,
 * and the size adds the event's 12 bytes.
 */
package com.cymenex.UIStructs;

import android.content.Context;

import java.nio.ByteBuffer;

public abstract class EventAction extends SerializableStruct {
	public enum EventFlag {
		WINDOW_ID(1),
		LAYER_ID(2),
		TYPE(4),
		VALUE(8);
		
		byte value;
		EventFlag(int _value){
			value = (byte) _value;
		}
		public byte value(){
			return value;
		}
	}
	
	/**
	 * Replaced by the constructor's argument, so this default instance is discarded.
	 */
	Event triggerEvent = new Event();

	public EventAction(Event _event){
		triggerEvent = _event;
	}
	
	public void setTriggerEvent(Event event){
		triggerEvent = event;
	}
	
	public void serialize(Context c, ByteBuffer buffer){
		super.serialize(c, buffer);
		triggerEvent.serialize(buffer);
	}
	
	public short calcStructSize(){
		short size = super.calcStructSize();
		size += triggerEvent.calcStructSize();
		return size;
	}
	
}
