package com.cymenex.UIStructs;

import android.content.Context;

import java.nio.ByteBuffer;

public class ScrollLayer extends Layer
{
    short contentHeight = 0;
    boolean hasNextPage = false;
    boolean hasPrevPage = false;

    public ScrollLayer(Rect _rect)
    {
        super(_rect);
    }

    /**
     * Flags are only stored here. They take effect when serialized.
     */
    public void setHasNextPage(boolean hasNext)
    {
        hasNextPage = hasNext;
    }

    public void setHasPrevPage(boolean hasPrev)
    {
        hasPrevPage = hasPrev;
    }

    public void setShowShadow(boolean showShadow)
    {
        if (showShadow)
            layerFlags |=  LayerFlag.SHOW_SHADOW.value();
        else
            layerFlags &= ~LayerFlag.SHOW_SHADOW.value();
    }

    @Override
    public void addChild(Layer layer)
    {
        super.addChild(layer);

        // Update the content height. The last child is not necessarily the one with the
        // lowest bottom edge, so we have to iterate through all our children to find the
        // one that extends the lowest.
        contentHeight = 0;
        for (int i = 0; i < children.size(); ++i)
        {
            Layer child = children.get(i);
            Rect childRect = child.getRect();
            // Bottom is y + height narrowed to short. For example, y 100 and height 80 give 180.
            short childBottom = (short)(childRect.y + childRect.height);
            if (childBottom > contentHeight)
                contentHeight = childBottom;
        }
    }

    /**
     * Writes 4 bytes, 2 for contentHeight and one for each flag, matching calcStructSize.
     */
    @Override
    protected void onSerialize(Context c, ByteBuffer buffer)
    {
        // contentHeight
        buffer.putShort(contentHeight);


        // hasNext
        buffer.put(hasNextPage ? (byte)1 : (byte)0);
        // hasPrev
        buffer.put(hasPrevPage ? (byte)1 : (byte)0);
    }

    @Override
    public short calcStructSize()
    {
        short structSize = super.calcStructSize();
        // contentHeight
        structSize += 2;
        // hasNext, hasPrev
        structSize += 2;

        return structSize;
    }

    protected short getStructId()
    {
        return StructType.SCROLL_LAYER.id();
    }

}
