/*
 * Describes one button press as an INPUT event carrying button, click type, click count and input
 * level, each written as one byte.
 */
package com.cymenex.UIStructs;

import java.nio.ByteBuffer;

public class InputEvent extends Event{
	byte buttonId = 0;
	byte buttonClickType = 0;
	byte numClicks = 0;
	byte inputLevel = 0;
	
	public InputEvent(byte buttonId, byte buttonClickType, byte numClicks, byte inputLevel) {
		super(Event.EventType.INPUT.value());
		this.buttonId = buttonId;
		this.buttonClickType = buttonClickType;
		this.numClicks = numClicks;
		this.inputLevel = inputLevel;
	}
	
	public InputEvent(ButtonId buttonId, ButtonClickType buttonClickType, int numClicks, InputLevel inputLevel) {
		this(buttonId.value(), buttonClickType.value(), (byte)numClicks, inputLevel.value());
	}
	
	/**
	 * Assumes a click count of 1.
	 */
	public InputEvent(ButtonId buttonId, ButtonClickType buttonClickType, InputLevel inputLevel) {
		this(buttonId.value(), buttonClickType.value(), (byte)1, inputLevel.value());
	}
	
	public void deserialize(ByteBuffer msgBuffer) {
		
	}
	
	@Override
	public void onSerialize(ByteBuffer buffer) {
		buffer.put(buttonId);
		buffer.put(buttonClickType);
		buffer.put(numClicks);
		buffer.put(inputLevel);
	}
	
	public enum ButtonClickType {
		/**
		 * Click types are distinct bits 1, 2, 4 and 8.
		 */
		SINGLE_CLICK(1 << 0), LONG_CLICK(1 << 1), MULTI_CLICK(1 << 2), RAW(1 << 3);
		
		byte value;
		ButtonClickType(int val) {
			value = (byte)val;
		}
		
		public byte value() {
			return value;
		}
	}	
	
	public enum ButtonId {
		/**
		 * ANY is 0xff, which reads as -1 as a signed byte but goes out as the same 8 bits.
		 */
		BACK(0), UP(1), SELECT(2), DOWN(3), ANY(0xff);
		
		byte value;
		
		ButtonId(int val){
			value = (byte) val;
		}
		
		public byte value() {
			return value;
		}
	}
	
	public enum InputLevel {
		NORMAL(0), OVERLAY(1), DISABLED(2);
		
		byte value;
		
		InputLevel(int val){
			value = (byte) val;
		}
		
		public byte value() {
			return value;
		}
	}
}
