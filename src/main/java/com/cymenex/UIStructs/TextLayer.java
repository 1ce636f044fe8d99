/*
 * Builds a text layer for a UI struct and writes its settings into a byte buffer: font, colour,
 * overflow mode, alignment, a tick-unit flag, vertical padding and a two-byte string id for the
 * text. Enum choices are stored as their ordinal bytes, so the order of the constants is the
 * encoded value. Whenever the text is set, tickTimeUnits is recomputed from it.
 * getReferencedStrings adds the text to a shared set, while onSerialize writes only the id that
 * StringRef.getStringId returns for it.
 */
package com.cymenex.UIStructs;

import android.content.Context;

import java.nio.ByteBuffer;
import java.util.HashSet;

public class TextLayer extends Layer {

	public enum OverflowMode {
		WORD_WRAP,
		TRAILING_ELLIPSIS
	}
	
	public enum TextAlignment {
		LEFT,
		CENTER,
		RIGHT
	}
	
	/**
	 * Stored by ordinal, so inserting or reordering constants changes the bytes written; for
	 * example GOTHIC_18 is written as 2.
	 */
	public enum Font {
		GOTHIC_14,
		GOTHIC_14_BOLD,
		GOTHIC_18,
		GOTHIC_18_BOLD,
		GOTHIC_24,
		GOTHIC_24_BOLD,
		GOTHIC_28,
		GOTHIC_28_BOLD,
		BITHAM_30_BLACK,
		BITHAM_42_BOLD,
		BITHAM_42_LIGHT,
		BITHAM_42_MEDIUM_NUMBERS,
		BITHAM_34_MEDIUM_NUMBERS,
		BITHAM_34_LIGHT_SUBSET,
		BITHAM_18_LIGHT_SUBSET,
		DROID_SERIF_28_BOLD,
		CUSTOM_FONTS_START,
		HELVETICA_NEUE_11
	}
	
	byte fontId;
	
	byte textColor;
	byte overflowMode;
	
	byte textAlignment;
	String text;
	
	/**
	 * Stays 0 (no tick unit) until updateTickTimeUnits finds a tag in the text.
	 */
	byte tickTimeUnits = 0;
	StringRef stringRef;
	
	byte textVerticalPadding;

	public TextLayer(Rect _rect, Font _fontId, Color _textColor, OverflowMode _overflowMode, TextAlignment _textAlignment, String _text) {
		super(_rect);
		fontId = (byte)_fontId.ordinal();
		textColor = _textColor.value;
		overflowMode = (byte)_overflowMode.ordinal();
		textAlignment = (byte)_textAlignment.ordinal();
		text = _text;
		if (text == null)
			text = "";
		// tickTimeUnits follows the text: computed here and again by setText.
		updateTickTimeUnits();
	}
	
	public TextLayer(Rect _rect, Font _fontId, String _text) {
		this(_rect, _fontId, Color.WHITE, OverflowMode.WORD_WRAP, TextAlignment.LEFT, _text);
	}
	
	public void setTextColor(Color color) {
		textColor = color.value;
	}
	
	public void setTextAlignment(TextAlignment textAlignment) {
		this.textAlignment = (byte)textAlignment.ordinal();
	}
	
	public void setTextVerticalPadding(byte textVerticalPadding) {
		this.textVerticalPadding = textVerticalPadding;
	}
	
	@Override
	public void getReferencedStrings(HashSet<String> referencedStrings) {
		super.getReferencedStrings(referencedStrings);
		// Null is normalized here as well, because setText can store null after construction.
		if (text == null)
			text = "";
		referencedStrings.add(text);
	}
	
	@Override
	protected void onSerialize(Context c, ByteBuffer buffer) {
		buffer.put(fontId);
		buffer.put(textColor);
		buffer.put(overflowMode);
		buffer.put(textAlignment);
		buffer.put(tickTimeUnits);
		buffer.put(textVerticalPadding);
		buffer.putShort(StringRef.getStringId(text));
	}
	
	@Override
	public short calcStructSize() {
		short structSize = super.calcStructSize();
		// Eight bytes: the six single-byte fields plus the two-byte string id written by
		// onSerialize, so the two methods must change together.
		structSize += 8;
		return structSize;
	}

	@Override
	protected short getStructId() {
		return StructType.TEXT_LAYER.id();
	}
	
	private void updateTickTimeUnits() {
		// For example, "Now #{x}" gives tickTimeUnits 2 (MINUTE), while "Hello" gives 0. Only the
		// MINUTE flag is ever set.
		if (textHasTags()) {
			tickTimeUnits = TimeUnit.MINUTE.value;
		} else {
			tickTimeUnits = 0;
		}
	}
	
	/**
	 * Checks whether text contains any "#{" tags.
	 */
	public boolean textHasTags() {
		return (text != null && text.contains("#{"));
	}

	/**
	 * Unlike the constructor, this keeps a null text as null; textHasTags then returns false, so
	 * the tick unit becomes 0.
	 */
	public void setText(String text) {
		this.text = text;
		updateTickTimeUnits();
	}
}
