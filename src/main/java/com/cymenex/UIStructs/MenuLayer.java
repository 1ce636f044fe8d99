/*
 * Layer that writes a menu. After the common layer fields it adds a header, then a cell count and
 * title string id for each section, then an icon image id plus title and subtitle string ids for
 * each cell. Strings are sent as ids from StringRef and images as ids from ImageData.
 * getReferencedStrings and getReferencedImages report the same texts and URIs so they can be
 * gathered.
 */
package com.cymenex.UIStructs;

import android.content.Context;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;

public class MenuLayer extends Layer {
	
	byte fontId = (byte)TextLayer.Font.GOTHIC_24_BOLD.ordinal();
	byte scaleToFitText = 0;
	
	short curSection = 0;
	short curRow = 0;
	
	ArrayList<MenuLayerSection> sections;
	
	public MenuLayer(Rect _rect, ArrayList<MenuLayerSection> sections) {
		super(_rect);
		this.sections = sections;
	}
	
	public void setFontId(TextLayer.Font font) {
		fontId = (byte)font.ordinal();
	}
	
	public void setScaleToFitText(boolean _scaleToFitText) {
		scaleToFitText = _scaleToFitText ? (byte)1 : (byte)0;
	}
	
	@Override
	protected void onSerialize(Context c, ByteBuffer buffer) {
		// Layer's hook writes nothing, so the menu data starts right after the common fields.
		super.onSerialize(c, buffer);
		buffer.put((byte)sections.size());
		buffer.put(scaleToFitText);
		buffer.put(fontId);
		buffer.put((byte)0); //padding
		
		buffer.putShort(curSection);
		buffer.putShort(curRow);
		
		for (MenuLayerSection section : sections)
		{
		    buffer.put((byte)section.cells.size());
		    buffer.put((byte)0); //padding
		    
		    // A null title is written as id 0; cells below do the same for missing icons, titles
		    // and subtitles.
		    if(section.title == null) {
		    	buffer.putShort((short)0);
		    } else {
		    	buffer.putShort(StringRef.getStringId(section.title));
		    }
		    
		    for (MenuLayerCell cell : section.cells) {
		        // Resolving the icon id can create an ImageData for a URI not seen before and
		        // start loading it.
		        buffer.putInt(cell.iconUri == null ? 0 : ImageData.imageIdForUri(c, cell.iconUri));
		        buffer.putShort(cell.title == null ? 0 : StringRef.getStringId(cell.title));
		        buffer.putShort(cell.subtitle == null ? 0 : StringRef.getStringId(cell.subtitle));
		    }
		}		
	}
	
	@Override
	public void getReferencedStrings(HashSet<String> referencedStrings) {
		super.getReferencedStrings(referencedStrings);
		for (MenuLayerSection section : sections) {
			if(section.title != null) {
				referencedStrings.add(section.title);
			}
			for (MenuLayerCell cell : section.cells) {
				if(cell.title != null) {
					referencedStrings.add(cell.title);
				}
				if(cell.subtitle != null) {
					referencedStrings.add(cell.subtitle);
				}
			}
		}
	}
	
	
	@Override
	public void getReferencedImages(HashSet<String> referencedImageUris) {
		super.getReferencedImages(referencedImageUris);
		for (MenuLayerSection section : sections) {
			for (MenuLayerCell cell : section.cells) {
				if(cell.iconUri != null) {
					referencedImageUris.add(cell.iconUri);
				}
			}
		}
	}

	@Override
	public short calcStructSize() {
		short len = super.calcStructSize();
		// 8 header bytes: section count, scale flag, font and padding, then the shorts curSection
		// and curRow.
		len += 8;
		for (MenuLayerSection section : sections) {
			len += 4;
			// Each cell is 8 bytes (int icon id, two short string ids); e.g. sections of 3 and 1
			// cells add 4+24+4+8 = 40 to the header.
			len += (section.cells.size() * 8);			
		}
		return len;
	}
	
	@Override
	protected short getStructId() {
		return StructType.MENU_LAYER.id();
	}
}
