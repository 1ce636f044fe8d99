/*
 * Decodes an incoming notice that a window was popped: the popped id, then the ids left in the
 * stack.
 */
package com.cymenex.pebble;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class WindowPoppedInMessage extends InMessage {
    public int windowId;
    /**
     * Created empty with the object; onDeserialize appends, so a second call on the same instance
     * adds to the earlier ids.
     */
    public ArrayList<Integer> stackWindowIds = new ArrayList<Integer>();
    WindowPoppedInMessage() {}

    @Override
    public void onDeserialize(ByteBuffer msgBuffer) {
        windowId = msgBuffer.getInt();

        // Count prefix telling how many 4-byte ids follow; 0 leaves the list empty.
        int numWindows = msgBuffer.getInt();

        for (int i = 0; i < numWindows; i++) {
            stackWindowIds.add(msgBuffer.getInt());
        }
    }

    @Override
    protected byte getKey() {
        return PebbleMessage.MessageKey.KEY_WINDOW_POPPED.value();
    }
}
