/*
 * Event action that targets a layer by id and carries the visibility to set. It appends 8 bytes
 * after the EventAction data: the 4-byte layer id, then the flag widened to a 4-byte 1 or 0.
 * calcStructSize counts the same 8 bytes.
 */
package com.cymenex.UIStructs;

import android.content.Context;

import java.nio.ByteBuffer;

public class SetVisibleAction extends EventAction
{
    int targetLayerId = 0;
    boolean visible = false;

    public SetVisibleAction(Event triggerEvent, int _targetLayerId, boolean _visible)
    {
        super(triggerEvent);
        targetLayerId = _targetLayerId;
        visible = _visible;
    }

    @Override
    public void serialize(Context c, ByteBuffer buffer)
    {
        super.serialize(c, buffer);

        // 4 bytes for targetLayerId
        buffer.putInt(targetLayerId);

        // 4 bytes for visible
        buffer.putInt(visible ? 1 : 0);
    }

    @Override
    public short calcStructSize()
    {
        short size = super.calcStructSize();
        size += 8; // 4 for targetLayerId, 4 for visible
        return size;
    }

    protected short getStructId()
    {
        return StructType.SET_VISIBLE_ACTION.id();
    }
}
