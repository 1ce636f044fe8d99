/*
 * Base for the serialized layer tree. Each layer writes the struct header, its Rect, an id, flags,
 * colour, child count and padding. It then writes subclass data through the onSerialize hook, and
 * then each child in order, depth first. calcStructSize mirrors that layout, and subclasses add
 * the size of their own onSerialize bytes. getReferencedImages, getReferencedStrings and
 * onDeserialized walk the same children list, so callers can collect images and strings or run
 * post-load steps across the whole tree.
 */
package com.cymenex.UIStructs;

import android.content.Context;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Random;

public class Layer extends SerializableStruct {

	public enum LayerFlag 
	{
		HIDDEN(1 << 0),
		INVERTED(1 << 1),
		STACK_CHILDREN(1 << 2),
		GROW_HEIGHT(1 << 3),
		GROW_WIDTH(1 << 4),
		SHOW_SHADOW(1 << 5),
		CLIPS(1 << 6),
		NO_CONNECTION_INDICATOR(1 << 7)	;
		
		byte value;
		public byte value() {
			return value;
		}
		LayerFlag(int _val) {
			value = (byte)_val;
		}
	};
	
	/**
	 * Random for each instance, so ids differ between runs; childrenContainsLayerId searches by
	 * this value.
	 */
	int layerId = new Random().nextInt();
	int layerFlags = 0;
	byte backgroundColor = Color.CLEAR.value; 
	ArrayList<Layer> children = new ArrayList<Layer>();	
	byte verticalPadding = 0;
	
	Rect rect;
	
	public Layer(Rect _rect) {
		rect = _rect;
	}
	
	public void setBackgroundColor(Color color) {
		backgroundColor = color.value;
	}
	
	public void setVerticalPadding(byte verticalPadding) {
		this.verticalPadding = verticalPadding;
	}
	
	public void setVisible(boolean visible) {
		setFlag(LayerFlag.HIDDEN, !visible);
	}
	
	public void setClips(boolean clips) {
		setFlag(LayerFlag.CLIPS, clips);
	}
	
	public void setInverted(boolean inverted) {
		setFlag(LayerFlag.INVERTED, inverted);
	}
	
	public void setNoConnectionIndicator(boolean noConnectionIndicator) {
		setFlag(LayerFlag.NO_CONNECTION_INDICATOR, noConnectionIndicator);
	}
	
	/**
	 * For NO_CONNECTION_INDICATOR the byte value is -128, which sign-extends and sets upper int
	 * bits too, but serialize writes only the low 8 bits, so the byte sent is still correct.
	 */
	public void setFlag(LayerFlag flag, boolean on) {
		if(on) {
			layerFlags |= flag.value();
		} else {
			layerFlags &= ~flag.value();
		}
	}
	
	public Rect getRect() {
		return rect;
	}
	
	public void setRect(Rect _rect) {
		rect = _rect;
	}
	
	public int getLayerId() {
		return layerId;
	}
	
	@Override
	public void serialize(Context c, ByteBuffer buffer) {
		super.serialize(c, buffer);
		rect.serialize(buffer);
		buffer.putInt(layerId);
		buffer.put((byte)layerFlags);
		buffer.put(backgroundColor);
		// Child count is cast to one byte.
		buffer.put((byte)children.size());
		buffer.put(verticalPadding);
		// Subclass data goes before the children, so each layer's full record precedes its first
		// child in the buffer.
		onSerialize(c, buffer);
		for (int i = 0; i < children.size(); i++) {
			children.get(i).serialize(c, buffer);
		}
	}

	protected void onSerialize(Context c, ByteBuffer buffer) {
		//override
	}
	
	public void onDeserialized(Context context) {
		for(int i = 0; i < children.size(); i++ ) {
			children.get(i).onDeserialized(context);
		}		
	}
	
	public void getReferencedImages(HashSet<String> referencedImageUris) {
		for (int i = 0; i < children.size(); i++) {
			children.get(i).getReferencedImages(referencedImageUris);
		}
	}
	
	public void getReferencedStrings(HashSet<String> referencedStrings) {
		for (int i = 0; i < children.size(); i++) {
			children.get(i).getReferencedStrings(referencedStrings);
		}
	}
	
	@Override
	public short calcStructSize() {
		short len = super.calcStructSize();
		len += rect.calcStructSize();
		// 8 bytes: the int layerId plus the flags, colour, child-count and padding bytes.
		len += 8;
		for (int i = 0; i < children.size(); i++) {
			len += children.get(i).calcStructSize();
		}
		return len;
	}
	
	@Override
	protected short getStructId() {
		return SerializableStruct.StructType.LAYER.id();
	}
	
	public void addChild(Layer layer) {
		children.add(layer);
	}
	
	
	public boolean childrenContainsLayerId(int layerId) {
		boolean result = false;
		for (int i = 0; i < children.size(); i++) {
			// Recurses into each child, so a match at any depth below returns true; this layer's
			// own id is not compared.
			if (children.get(i).layerId == layerId || children.get(i).childrenContainsLayerId(layerId)) {
				result = true;
				break;
			}
		}
		
		return result;
	}
}
