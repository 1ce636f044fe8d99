/*
 * Builds a fixed 12-byte event record: a 4-byte type, a 4-byte value written by onSerialize, then
 * zero padding up to calcStructSize.
 */
package com.cymenex.UIStructs;

import java.nio.ByteBuffer;

public class Event
{
	public enum EventType {
		WINDOW_PUSHED(1), 
		PAGINATION_CHANGED_PAGE(2),
		PAGINATION_SELECT_PAGE(3),
		ANIMATION_STOPPED(4),
		REMOTE_TRIGGER(5),
		SCROLL_LAYER_HIT_BOTTOM(6),
		SCROLL_LAYER_LEFT_BOTTOM(7),
		SCROLL_LAYER_REQUEST_NEXT(8),
		SCROLL_LAYER_REQUEST_PREV(9),
		INPUT(10),
		MENU_SELECT_ITEM(20),
		;
		byte value;
		EventType(int _value){
			value = (byte) _value;
		}
		public byte value(){
			return value;
		}
	};
	
	int eventType = 0;
	int eventValue = 0;
	
	public Event(){};
	
	/**
	 * Takes a raw type number and leaves the value at 0.
	 */
	public Event(int _eventType){
		eventType = _eventType;
	};
	
	public Event(EventType _eventType, int _eventValue){
		eventType = _eventType.value();
		eventValue = _eventValue;
	};
	
	public void serialize(ByteBuffer buffer){
		int bufferStartPos = buffer.position();
		buffer.putInt(eventType);
		onSerialize(buffer);
		int bSize = buffer.position() - bufferStartPos;
		// With the default fields 8 bytes are written, so 4 zero bytes follow; if onSerialize
		// writes 12 or more, the count is zero or negative and nothing is added.
		int paddingSize = calcStructSize()-bSize;
		for( int i=0; i<paddingSize; i++ ){
			buffer.put((byte)0x00);
		}
	}
	
	public void onSerialize(ByteBuffer buffer){
		buffer.putInt(eventValue);
	}
	
	protected short calcStructSize(){
		short totalSize = 12;
		return totalSize;
	}
}
