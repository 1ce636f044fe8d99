/*
 * Serializes a straight line as a struct: header, start and end points, a stroke colour byte and
 * three padding bytes.
 */
package com.cymenex.UIStructs;

import android.content.Context;

import java.nio.ByteBuffer;

public class LineGraphic extends SerializableStruct {

	Point startPoint;
	Point endPoint;
	Color strokeColor;
	byte padding1;
	short padding2;
	
	public LineGraphic(Point startPoint, Point endPoint, Color strokeColor) {
		this.startPoint = startPoint;
		this.endPoint = endPoint;
		this.strokeColor = strokeColor;
	}
	
	@Override
	public void serialize(Context context, ByteBuffer buffer){
		super.serialize(context, buffer);
		startPoint.serialize(buffer);
		endPoint.serialize(buffer);
		buffer.put(strokeColor.value);
		buffer.put(padding1);
		buffer.putShort(padding2);
	}

	@Override
	public short calcStructSize() {
		short structLength = super.calcStructSize();
	    structLength += startPoint.calcStructSize();
	    structLength += endPoint.calcStructSize();
	    // 4 bytes: colour, padding1 and the short padding2; the Point sizes come from Point
	    // itself.
	    structLength += 4;
		return structLength;
	}

	@Override
	public short getStructId() {
		return StructType.LINE_GRAPHIC.id();
	}

}
