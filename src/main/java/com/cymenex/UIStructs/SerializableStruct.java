/*
 * Base for binary structs written into a ByteBuffer. serialize writes a 4-byte header holding the
 * struct type id and the total size. Subclasses call it first and then append their own fields.
 * Each subclass's calcStructSize adds its bytes to super's result, so the header size covers the
 * header and every field.
 */
package com.cymenex.UIStructs;

import android.content.Context;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public abstract class SerializableStruct
{
    /**
     * Type ids written as the first header field; changing a value changes the bytes produced for
     * that struct.
     */
    public static enum StructType
    {
        RESOURCE_BUNDLE(1),
        WINDOW(2),
        IMAGE_DATA(3),
        LAYER(4),
        TEXT_LAYER(5),
        IMAGE_LAYER(6),
        PAGINATION_LAYER(7),
        GRAPHIC_LAYER(8),
        BOX_GRAPHIC(9),
        CIRCLE_GRAPHIC(10),
        LINE_GRAPHIC(11),
        COUNTDOWN_LAYER(12),
        MENU_LAYER(13),
        SCROLL_LAYER(14),
        ACTION_BAR_LAYER(15),

        FRAME_ANIMATION_ACTION(21),
        SET_VISIBLE_ACTION(22),
        REMOTE_EVENT_LISTENER(23),
        SET_INPUT_LEVEL_ACTION(25),
        PUSH_LOADING_WINDOW(26),
        VIBRATION_ACTION(27),
        STOP_VIBRATION_ACTION(28);
        private short typeId;
        private StructType(int _typeId)
        {
            typeId = (short)_typeId;
        }

        public short id()
        {
            return typeId;
        }
    }

    public void serialize(Context c, ByteBuffer buffer)
    {
        // Sets little-endian order before any write, so the fields subclasses append afterward use
        // that order too.
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        // structId
        buffer.putShort(getStructId());

        // structSize
        short structSize = calcStructSize();
        buffer.putShort(structSize);
    }

    protected abstract short getStructId();

    public short calcStructSize()
    {
        // two shorts
        return 2 + 2;
    }
}
