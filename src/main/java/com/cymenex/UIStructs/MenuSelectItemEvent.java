/*
 * Event raised when a menu row is selected. It carries the layer id and the section and row
 * indices of the chosen item.
 */
package com.cymenex.UIStructs;

import java.nio.ByteBuffer;

public class MenuSelectItemEvent extends Event
{
    int layerId = 0;
    short sectionIndex = 0;
    short rowIndex = 0;

    public MenuSelectItemEvent(int _layerId, short _sectionIndex, short _rowIndex)
    {
        super(EventType.MENU_SELECT_ITEM.value());
        layerId = _layerId;
        sectionIndex = _sectionIndex;
        rowIndex = _rowIndex;
    }

    /**
     * The payload is 8 bytes, written in this order: a 4-byte layer id, then the 2-byte section
     * index, then the 2-byte row index.
     */
    @Override
    public void onSerialize(ByteBuffer buffer)
    {
        buffer.putInt(layerId);
        buffer.putShort(sectionIndex);
        buffer.putShort(rowIndex);
    }
}
