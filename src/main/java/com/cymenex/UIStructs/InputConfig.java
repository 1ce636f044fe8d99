/*
 * Holds which buttons react to single, long and multi clicks and writes them as one fixed 16-byte
 * block.
 */
package com.cymenex.UIStructs;

import java.nio.ByteBuffer;

public class InputConfig {
	SingleClickConfig singleClickConfig = new SingleClickConfig();
	LongClickConfig longClickConfig = new LongClickConfig();
	MultiClickConfig multiClickConfig = new MultiClickConfig();
	
	byte inputLevel = 0;
	
	/**
	 * Bit values 1, 2, 4 and 8; several can be ORed into a config's buttonFlags.
	 */
	public enum ButtonFlag {
		
		BUTTON_FLAG_UP(1 << 0),
		BUTTON_FLAG_SELECT(1 << 1),
		BUTTON_FLAG_DOWN(1 << 2), 
		BUTTON_FLAG_BACK(1 << 3);
		
		byte value;
		ButtonFlag(int val) {
			value = (byte)val;
		}
	}
	
	public class SingleClickConfig {
		byte buttonFlags = 0;
		byte padding;
		short repeatInterval = 0;
	}
	
	public class LongClickConfig {
		byte buttonFlags = 0;
		byte padding;
		short delay = 0;
	}
	
	public class MultiClickConfig {
		byte buttonFlags = 0;
		byte minClicks = 0;
		byte maxClicks = 0;
		boolean lastClickOnly = false;
	}
	
	/**
	 * Field order here is the wire layout: 4 bytes per click config, then inputLevel and three
	 * zero bytes, matching the 16 from calcStructSize.
	 */
	public void serialize(ByteBuffer buffer) {
		buffer.put(singleClickConfig.buttonFlags);
		buffer.put(singleClickConfig.padding);
		buffer.putShort(singleClickConfig.repeatInterval);
		buffer.put(longClickConfig.buttonFlags);
		buffer.put(longClickConfig.padding);
		buffer.putShort(longClickConfig.delay);
		buffer.put(multiClickConfig.buttonFlags);
		buffer.put(multiClickConfig.minClicks);
		buffer.put(multiClickConfig.maxClicks);
		// The boolean is written as a single byte, 1 or 0.
		if(multiClickConfig.lastClickOnly) {
			buffer.put((byte)1);
		} else {
			buffer.put((byte)0);
		}
		buffer.put(inputLevel);
		buffer.put((byte)0);
		buffer.putShort((short)0);
	}
	
    protected short calcStructSize() {
        return 16;
    }
}
