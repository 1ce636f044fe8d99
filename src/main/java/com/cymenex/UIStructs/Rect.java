/*
 * Rectangle of 2-byte x, y, width and height, serialized in that order as a fixed 8-byte struct.
 * Its static factories build rects from the screen and system bar sizes in PebbleConstants.
 */
package com.cymenex.UIStructs;

import com.cymenex.pebble.PebbleConstants;

import java.nio.ByteBuffer;

public class Rect
{
    public short x = 0;
    public short y = 0;
    public short width = 0;
    public short height = 0;

    public Rect()
    {
    }

    public Rect(short _x, short _y, short _width, short _height)
    {
        x = _x;
        y = _y;
        width = _width;
        height = _height;
    }

    /**
     * Int arguments are narrowed to short, so values outside -32768..32767 wrap.
     */
    public Rect(int _x, int _y, int _width, int _height)
    {
        this((short)_x, (short)_y, (short)_width, (short)_height);
    }

    public void serialize(ByteBuffer buffer)
    {
        buffer.putShort(x);
        buffer.putShort(y);
        buffer.putShort(width);
        buffer.putShort(height);
    }

    /**
     * The size is static so callers can account for a rect without an instance; calcStructSize
     * returns the same 8.
     */
    public static short structSize()
    {
        return 8;
    }

    public short calcStructSize() { return structSize(); }

    public static Rect getScreenRect()
    {
        return new Rect(0, 0, PebbleConstants.SCREEN_WIDTH, PebbleConstants.SCREEN_HEIGHT);
    }

    public static Rect getScreenRectWithBar()
    {
        // Full screen width with SCREEN_HEIGHT_WITH_BAR as its height, at the top-left origin.
        return new Rect(0, 0, PebbleConstants.SCREEN_WIDTH, PebbleConstants.SCREEN_HEIGHT_WITH_BAR);
    }

    public static Rect getScreenRectUnderBar()
    {
        // Starts at y equal to the system bar height and has the same height as
        // getScreenRectWithBar, so only its top edge differs from that rect.
        return new Rect(0, PebbleConstants.SYSTEM_BAR_HEIGHT, PebbleConstants.SCREEN_WIDTH, PebbleConstants.SCREEN_HEIGHT_WITH_BAR);
    }

    public static Rect getSystemBarRect()
    {
        // Covers only the strip at the top of the screen that is SYSTEM_BAR_HEIGHT tall.
        return new Rect(0, 0, PebbleConstants.SCREEN_WIDTH, PebbleConstants.SYSTEM_BAR_HEIGHT);
    }
}
