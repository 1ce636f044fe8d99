/*
 * Base for messages that carry a serialized UI bundle. The bundle is turned into bytes once in the
 * constructor. createBuffer then writes the header, a subclass block from onSerialize, and the
 * payload, in that order.
 */
package com.cymenex.pebble;

import android.content.Context;

import com.cymenex.UIStructs.ResourceBundle;

import java.nio.ByteBuffer;

public abstract class WindowMessage extends OutMessage {
    ResourceBundle bundle;
    byte[] payload;

    public WindowMessage(Context c, ResourceBundle bundle, OutMessageListener _listener) {
        super(_listener);
        // Sizes the buffer from calcStructSize and sets PebbleIO's byte order before serialize, so
        // the payload matches the watch's layout.
        ByteBuffer buffer = ByteBuffer.allocate(bundle.calcStructSize());
        buffer.order(PebbleIO.endianess);

        bundle.serialize(c, buffer);

        // array() returns the whole backing array, so its length is the full calcStructSize
        // capacity.
        payload = buffer.array();
    }
    
    @Override
    protected ByteBuffer createBuffer() {
        ByteBuffer buffer = super.createBuffer();
        // Runs before the payload is copied, so subclass fields always precede the bundle bytes.
        onSerialize(buffer);
        for (int i=0; i<payload.length;i++) {
            buffer.put(payload[i]);
        }
        return buffer;
    }
    protected void onSerialize(ByteBuffer buffer) { }
    @Override
    protected int calcMessageSize() {
        // Counts only header and payload; a subclass that writes in onSerialize must add those
        // bytes in its own override.
        return headerSize() + payload.length;
    }
}
