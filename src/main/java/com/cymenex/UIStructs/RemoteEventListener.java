/*
 * Abstract event action identified by a random listener id; subclasses supply trigger. serialize
 * appends the id, a one-shot flag and three padding bytes, giving an 8-byte payload that matches
 * calcStructSize.
 */
package com.cymenex.UIStructs;

import android.content.Context;

import java.nio.ByteBuffer;
import java.util.Random;

public abstract class RemoteEventListener extends EventAction
{
    /**
     * Chosen at random for each instance; nothing here checks it against other listeners' ids.
     */
    int listenerId = new Random().nextInt();
    boolean oneShot = false;

    public RemoteEventListener(Event triggerEvent)
    {
        super(triggerEvent);
    }

    public void setOneShot(boolean _oneShot)
    {
        oneShot = _oneShot;
    }

    @Override
    public void serialize(Context c, ByteBuffer buffer)
    {
        super.serialize(c, buffer);
        buffer.putInt(listenerId);
        buffer.put(oneShot ? (byte)1 : (byte)0);
        buffer.put((byte)0); // for byte alignment
        buffer.putShort((short)0); // for byte alignment
    }

    @Override
    public short calcStructSize()
    {
        short size = super.calcStructSize();

        size += 8; // listener id + oneShot 1 byte + padding byte 1 byte + padding 2 bytes

        return size;
    }

    protected short getStructId()
    {
        return StructType.REMOTE_EVENT_LISTENER.id();
    }



    public abstract void trigger();
}
