/*
 * A layer holding child structs, written after a 4-byte header of one count byte and three padding
 * bytes, with each element then serializing itself in the order added.
 */
package com.cymenex.UIStructs;

import android.content.Context;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class GraphicLayer extends Layer{
	byte padding1;
	short padding2;
	ArrayList<SerializableStruct> elements = new ArrayList<SerializableStruct>();
	
	public GraphicLayer(Rect _rect) {
		super(_rect);
	}
	
	@Override
	protected void onSerialize(Context c, ByteBuffer buffer){
		// The element count is written as a single byte.
		buffer.put( (byte) elements.size() );
		buffer.put( padding1 );
		buffer.putShort( padding2 );
		for( SerializableStruct element : elements ){
			element.serialize(c, buffer);
		}
	}
	
	@Override
	public short calcStructSize(){
		short structSize = super.calcStructSize();
		// The 4 header bytes plus the size each element reports for itself.
		structSize += 4;
		for( int i=0; i<elements.size(); i++ ){
			structSize += elements.get(i).calcStructSize();
		}
		return structSize;
	}

	@Override
	protected short getStructId() {
		return StructType.GRAPHIC_LAYER.id();
	}
	
	public void addElement(SerializableStruct element){
		elements.add(element);
	}
}
