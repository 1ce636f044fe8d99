/*
 * Event action carrying one input-level byte, followed by three zero bytes so its payload is 4
 * bytes, the same amount calcStructSize adds.
 */
package com.cymenex.UIStructs;

import android.content.Context;

import java.nio.ByteBuffer;

public class SetInputLevelAction extends EventAction
{
    byte inputLevel = 0;

    public SetInputLevelAction(Event triggerEvent, byte _inputLevel)
    {
        super(triggerEvent);
        inputLevel = _inputLevel;
    }

    protected short getStructId()
    {
        return StructType.SET_INPUT_LEVEL_ACTION.id();
    }

    @Override
    public void serialize(Context c, ByteBuffer buffer)
    {
        super.serialize(c, buffer);

        buffer.put(inputLevel);
        buffer.put((byte)0); // for byte alignment
        buffer.putShort((short)0); // for byte alignment
    }

    @Override
    public short calcStructSize()
    {
        short size = super.calcStructSize();

        size += 4;

        return size;
    }
}
