package com.cymenex.pebble;

import java.nio.ByteBuffer;

public class VibrationData {
	/**
	 * Layout is a 4-byte header, then one short per segment. For example, {400, 200, 400} takes 4
	 * + 3*2 = 10 bytes.
	 */
	boolean enableBackLight;	//Enable the backlight for the duration of this pattern
    boolean loop; 		//Loop the pattern
    Integer[] durations;		//Durations of the pattern segments
    
    public VibrationData(boolean enableBackLight, boolean loop, Integer[] durations) {
    	this.enableBackLight = enableBackLight;
    	this.loop = loop;
    	this.durations = durations;
    }
    
    public void writeToBuffer(ByteBuffer buffer) {
    	
    	buffer.put(enableBackLight ? (byte)1 : 0);
        buffer.put(loop ? (byte)1 : 0);
        // The segment count fits in one byte, so more than 255 segments does not round-trip.
        buffer.put((byte)durations.length);
        buffer.put((byte)0); //padding so the header is 4 bytes
        
        for(Integer i : durations) {
            // Values above 32767 wrap when cut to a short.
            buffer.putShort(i.shortValue());	
        }
    }
    
    public int calcSize() {
    	return 4 + durations.length * 2; 
    }
}
