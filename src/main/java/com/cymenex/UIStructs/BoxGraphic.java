package com.cymenex.UIStructs;

import android.content.Context;
import android.util.Log;

import java.nio.ByteBuffer;

public class BoxGraphic extends SerializableStruct {

    Rect rect;
    byte strokeColor;
    byte fillColor;
    byte cornerRadius;
    byte cornerMask;

    public BoxGraphic(Rect r, Color strokeColor, Color fillColor, int cornerRadius) {
        this.rect = r;
        this.strokeColor = strokeColor.value;
        this.fillColor = fillColor.value;
        // Only the low 8 bits of cornerRadius are kept.
        this.cornerRadius = (byte) cornerRadius;
        // By default, all four corners are rounded.
        this.cornerMask = CornerMask.CORNERS_ALL.value;
    }

    /**
     * One bit per corner; combinations OR them together. For example, CORNERS_TOP is 1|2 = 3 and
     * CORNERS_ALL is 1|2|4|8 = 15.
     */
    public enum CornerMask {
        CORNER_NONE (0),
        CORNER_TOP_LEFT (1),
        CORNER_TOP_RIGHT (1 << 1),
        CORNER_BOTTOM_LEFT (1 << 2),
        CORNER_BOTTOM_RIGHT (1 << 3),
        CORNERS_ALL (1 | (1 << 1) | (1 << 2) | (1 << 3)),
        CORNERS_TOP (1 | (1 << 1)),
        CORNERS_BOTTOM ((1 << 2) | (1 << 3)),
        CORNERS_LEFT (1 | (1 << 2)),
        CORNERS_RIGHT ((1 << 1) | (1 << 3));

        byte value;

        private CornerMask(int aValue){
            value = (byte)aValue;
        }
    };

    public void setCornerMask(CornerMask cornerMask) { this.cornerMask = cornerMask.value; }

    /**
     * Write order is header, rect, stroke, fill, radius, mask. It must match the four 1-byte
     * fields counted in calcStructSize.
     */
    @Override
    public void serialize(Context c, ByteBuffer buffer) {
        super.serialize(c, buffer);
        rect.serialize(buffer);
        buffer.put(strokeColor);
        buffer.put(fillColor);
        // The field itself is clamped, so this and later serializations send 8.
        if (cornerRadius > 8) {
            Log.e("CymenexJS", "BoxGraphic cornerRadius can't be higher than 8");
            cornerRadius = 8;
        }
        buffer.put(cornerRadius);
        buffer.put(cornerMask);
    }

    @Override
    public short calcStructSize() {
        short structSize = super.calcStructSize();
        structSize = (short) (structSize + rect.calcStructSize());
        structSize += 1 + 1 + 1 + 1;  // strokeColor, fillColor, cornerRadius, cornerMask
        return structSize;
    }

    @Override
    public short getStructId() {
        return StructType.BOX_GRAPHIC.id();
    }

}
