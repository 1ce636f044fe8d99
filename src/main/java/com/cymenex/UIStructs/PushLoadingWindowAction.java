/*
 * Event action describing a loading window with a fixed-width message, two flag bytes and an image
 * id. serialize appends these after the EventAction data. calcStructSize adds their fixed 24
 * bytes: 4 for the window id slot, 14 for the message, 2 for the flags and 4 for the image id.
 */
package com.cymenex.UIStructs;

import android.content.Context;

import com.cymenex.util.AWLog;

import java.nio.ByteBuffer;

public class PushLoadingWindowAction extends EventAction
{
    int placeholderForWindowId = 0;
    boolean animate = false;
    boolean replaceTopWindow = false;
    String imageUri = null;
    String loadingMessage = null;

    /**
     * Width of the message field in bytes; the field is always written at this length, with zeros
     * filling the space after the text.
     */
    final int MAX_MSG_LENGTH = 14;

    public PushLoadingWindowAction(Event triggerEvent, boolean _animate, String _loadingMessage, String _imageUri, boolean _replaceTopWindow)
    {
        super(triggerEvent);
        animate = _animate;
        loadingMessage = _loadingMessage;
        imageUri = _imageUri;
        replaceTopWindow = _replaceTopWindow;
    }

    @Override
    public void serialize(Context c, ByteBuffer buffer)
    {
        super.serialize(c, buffer);

        // placeholderForWindowId
        buffer.putInt(placeholderForWindowId);

        // loadingText
        int strLen = loadingMessage == null ? 0 : loadingMessage.length();
        // A message longer than the field is cut to 13 characters, leaving at least one trailing
        // zero. For example, a 20-character message writes 13 bytes and then 1 zero.
        if (strLen > MAX_MSG_LENGTH) {
            AWLog.e("TOO LONG LOADING MESSAGE");
            strLen = MAX_MSG_LENGTH - 1;
        }
        for (int i = 0; i < strLen; ++i)
        {
            buffer.put(loadingMessage.getBytes()[i]);
        }
        // Pads the field to exactly 14 bytes; for example, "Loading" writes 7 bytes and then 7
        // zeros.
        for (int i = 0; i < MAX_MSG_LENGTH - strLen; ++i)
        {
            buffer.put((byte)0);
        }

        // animate
        buffer.put(animate ? (byte)1 : (byte)0);

        // replaceTopWindow
        buffer.put(replaceTopWindow ? (byte)1 : (byte)0);

        // imageUri
        if (imageUri != null)
            buffer.putInt(ImageData.imageIdForUri(c, imageUri));
        else
            buffer.putInt(0);
    }

    @Override
    public short calcStructSize()
    {
        short size = super.calcStructSize();
        size += 4 + MAX_MSG_LENGTH + 2 + 4;
        return size;
    }

    protected short getStructId()
    {
        return StructType.PUSH_LOADING_WINDOW.id();
    }
}
