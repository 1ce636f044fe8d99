/*
 * Screen coordinate pair written as two 2-byte values, x then y, forming a fixed 4-byte struct.
 */
package com.cymenex.UIStructs;

import java.nio.ByteBuffer;

public class Point
{
    public short x;
    public short y;

    public Point(short _x, short _y)
    {
        x = _x;
        y = _y;
    }

    /**
     * Int values are narrowed to short, so for example 70000 becomes 4464.
     */
    public Point(int _x, int _y)
    {
        this((short)_x, (short)_y);
    }

    public void serialize(ByteBuffer buffer)
    {
        buffer.putShort(x);
        buffer.putShort(y);
    }

    protected short calcStructSize()
    {
        return 4;
    }
}
