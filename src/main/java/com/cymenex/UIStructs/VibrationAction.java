/*
 * An event action that carries vibration data. serialize writes the base action fields and then
 * the vibration data's bytes, and calcStructSize adds the vibration data's size to the base size,
 * so the computed size matches what is written.
 */
package com.cymenex.UIStructs;

import android.content.Context;

import com.cymenex.pebble.VibrationData;

import java.nio.ByteBuffer;

public class VibrationAction extends EventAction {

	VibrationData vibrationData;
		
	public VibrationAction(Event triggerEvent, VibrationData vibrationData) {
		super(triggerEvent);
		this.vibrationData = vibrationData;
	}

	@Override
	protected short getStructId() {
		return StructType.VIBRATION_ACTION.id();
	}
	
	@Override
	public void serialize(Context c, ByteBuffer buffer) {
		super.serialize(c, buffer);
		vibrationData.writeToBuffer(buffer);
	}
	
	@Override
	public short calcStructSize() {
		short size = super.calcStructSize();
		size += vibrationData.calcSize();
		return size;
	}
	
}
