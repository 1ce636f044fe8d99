/*
 * Wraps vibration settings in an outgoing message. VibrationData supplies both the body bytes and
 * their count, so the buffer size and its contents stay in step.
 */
package com.cymenex.pebble;

import java.nio.ByteBuffer;

public class VibrationOutMessage extends OutMessage {
	
	VibrationData vibrationData;

    @Override
    protected byte getKey() {
        return PebbleMessage.MessageKey.KEY_VIBRATE.value();
    }
    
    /**
     * Variant without a listener, relying on the no-argument OutMessage constructor.
     */
    public VibrationOutMessage(boolean enableBackLight, boolean loop, Integer[] durations) {
    	vibrationData  = new VibrationData(enableBackLight, loop, durations);
    }
    
    public VibrationOutMessage(OutMessageListener _listener, boolean enableBackLight, boolean loop, Integer[] durations) {
        super(_listener);
        vibrationData  = new VibrationData(enableBackLight, loop, durations);
    }
    
    @Override
    protected ByteBuffer createBuffer() {
        ByteBuffer buffer = super.createBuffer();
        // Writes backlight, loop, segment count and pad as a 4-byte header, then 2 bytes per
        // duration. The count is one byte, so keep patterns to 255 segments or fewer.
        vibrationData.writeToBuffer(buffer);
        return buffer;
    }
    
    @Override
    protected int calcMessageSize() {
        // For example, durations {400, 200, 400} give 4 + 3 * 2 = 10 body bytes.
        return super.calcMessageSize() + vibrationData.calcSize();
    }
}
