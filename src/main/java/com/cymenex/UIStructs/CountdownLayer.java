/*
 * Extends a text layer with a countdown target time, written as four extra bytes after the text
 * layer's own fields.
 */
package com.cymenex.UIStructs;

import android.content.Context;

import java.nio.ByteBuffer;
import java.util.Date;
import java.util.TimeZone;

public class CountdownLayer extends TextLayer {
	private int targetTime = 0; //in seconds
	private byte timeUnits = 0;
	public CountdownLayer(Rect _rect, Font _fontId, String text, Date _targetTime, byte _timeUnits) {
		super(_rect, _fontId, text);
		// Milliseconds since the epoch become whole seconds, truncated and held in an int.
		targetTime = (int) (_targetTime.getTime() / 1000);
		timeUnits = _timeUnits;
	}
	
	@Override
	protected void onSerialize(Context c, ByteBuffer buffer) {
		super.onSerialize(c, buffer);
		
		// The offset is taken at the target instant, so daylight saving in force then applies. For
		// example, a target of 3600 with an offset of 7200 seconds writes 10800.
		int timezoneOffset = TimeZone.getDefault().getOffset(targetTime * 1000L) / 1000;
		int adjustedTargetTimeInSec = targetTime + timezoneOffset;
		
		buffer.putInt(adjustedTargetTimeInSec);
	}
	
	@Override
	public short calcStructSize(){
		short size = super.calcStructSize();
		size += 4;
		return size;
	}
	
	@Override
	protected short getStructId() {
		return StructType.COUNTDOWN_LAYER.id();
	}
}
