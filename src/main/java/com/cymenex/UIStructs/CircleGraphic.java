package com.cymenex.UIStructs;

import android.content.Context;

import java.nio.ByteBuffer;

public class CircleGraphic extends SerializableStruct {

    Point point;
    Color strokeColor;
    Color fillColor;
    short radius;

    public CircleGraphic(Point p, Color strokeColor, Color fillColor, int radius) {
        this.point = p;
        this.strokeColor = strokeColor;
        this.fillColor = fillColor;
        // Radius is kept in 16 bits and written as 2 bytes.
        this.radius = (short) radius;
    }

    @Override
    public void serialize(Context c, ByteBuffer buffer) {
        super.serialize(c, buffer);
        point.serialize(buffer);
        // Here radius comes before the colors, unlike BoxGraphic. Sizes 2 + 1 + 1 must match
        // calcStructSize.
        buffer.putShort(radius);
        buffer.put(strokeColor.value);
        buffer.put(fillColor.value);
    }

    @Override
    public short calcStructSize() {
        short structSize = super.calcStructSize();
        structSize = (short) (structSize + point.calcStructSize());
        structSize += 2 + 1 + 1;  // radius, strokeColor, fillColor
        return structSize;
    }
    @Override
    public short getStructId() {
        return StructType.CIRCLE_GRAPHIC.id();
    }

}
