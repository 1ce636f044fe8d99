/*
 * Layer that shows an image. After the common layer fields it writes the image id resolved from
 * its URI, an alignment, a compositing mode and padding. The id is looked up only at serialize
 * time through ImageData.imageIdForUri, which may create the image and start loading it.
 */
package com.cymenex.UIStructs;

import android.content.Context;

import java.nio.ByteBuffer;
import java.util.HashSet;

public class ImageLayer extends Layer {
	String uri;
	short imageLayerPadding = 0;
	byte alignment; 
	byte compositingMode;  
	
	public static enum Alignment {
		CENTER, TOP_LEFT, TOP_RIGHT, TOP, LEFT, BOTTOM, RIGHT, BOTTOM_RIGHT, BOTTOM_LEFT
	};
	public static enum CompositingMode {
		ASSIGN, ASSIGN_INVERTED, OR, AND, CLEAR, SET
	};
		
	public ImageLayer(int x, int y, Alignment _alignment, CompositingMode _compositingMode, String _uri) {
		super(new Rect(x, y, 0, 0));
		uri = _uri;
		// Enums are stored by ordinal, so reordering Alignment or CompositingMode constants
		// changes the bytes written.
		alignment = (byte)_alignment.ordinal();
		compositingMode = (byte)_compositingMode.ordinal();
	}
	
	public ImageLayer(Rect rect, String _uri) {
		super(rect);
		uri = _uri;
		alignment = (byte)Alignment.TOP_LEFT.ordinal();
		compositingMode = (byte)CompositingMode.ASSIGN.ordinal();		
	}
	
	public ImageLayer(Context c, int x, int y, String imageUri) {
		this(x, y, Alignment.TOP_LEFT, CompositingMode.ASSIGN, imageUri);
	}
	
	@Override
	protected void onSerialize(Context c, ByteBuffer buffer) {
	    buffer.putInt(ImageData.imageIdForUri(c, uri));
	    buffer.put(alignment);
	    buffer.put(compositingMode);
	    buffer.putShort(imageLayerPadding);
	}
	
	@Override
	public void onDeserialized(Context context){
		super.onDeserialized(context);
	}
	
	@Override
	public void getReferencedImages(HashSet<String> referencedImageUris) {
		super.getReferencedImages(referencedImageUris);
		// Adds its own URI after the children's, so callers collecting images across the tree
		// include this one.
		referencedImageUris.add(uri);
	}
	
	@Override
	public short calcStructSize() {
		short len = super.calcStructSize();
		// 8 bytes: the int image id, the alignment and mode bytes, and the short padding.
		len += 8;
		return len;
	}
	
	@Override
	protected short getStructId() {
		return SerializableStruct.StructType.IMAGE_LAYER.id();
	}
}
