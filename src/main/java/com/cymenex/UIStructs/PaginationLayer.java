/*
 * Stacks child page layers vertically inside one layer and serializes their positions.
 * addPageLayer places each page directly below the last one added, records that page's top offset,
 * and updates the total content height and the page count. onSerialize writes those fields, and
 * calcStructSize adds their bytes to the base Layer size.
 */
package com.cymenex.UIStructs;

import android.content.Context;

import com.cymenex.util.AWException;
import com.cymenex.util.AWLog;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class PaginationLayer extends Layer
{
    protected byte numPages = 0;
    public byte startPage = 0;
    public short contentHeight = 0;
    private ArrayList<Layer> childPages = new ArrayList<Layer>();
    public ArrayList<Short> pageOffsets = new ArrayList<Short>();

    public PaginationLayer(Rect _rect)
    {
        super(_rect);
    }

    public void addPageLayer(Layer childPage)
    {
        if (childPage == null) {
            AWLog.e("Adding null childPage");
            AWException.log(new NullPointerException());
            return;
        }
        // Each new page starts at the bottom edge of the previously added page. For example, a
        // first page of height 168 sits at y 0 with offset 0; a second page then gets y 168 and
        // offset 168.
        int yPos = 0;
        if (childPages.size() > 0)
        {
            Rect prevRect = childPages.get(childPages.size() - 1).getRect();
            yPos = prevRect.y + prevRect.height;
            pageOffsets.add((short)yPos);
        }
        else
        {
            pageOffsets.add((short)0);
        }
        Rect childRect = childPage.getRect();
        // The child's y is overwritten with the computed position, so any y the caller set is
        // discarded; x, width and height are kept.
        childRect.y = (short)yPos;
        childPage.setRect(childRect);
        // Because pages are stacked, the last page's bottom edge is the total height; with pages
        // of height 168 and 100 this gives 268. The short cast wraps sums above 32767.
        contentHeight = (short)(childRect.y + childRect.height);
        addChild(childPage);
        childPages.add(childPage);
        // The count is stored in a byte, so past 127 pages it wraps negative.
        numPages = (byte)childPages.size();
    }

    @Override
    protected void onSerialize(Context c, ByteBuffer buffer)
    {
        // contentHeight
        buffer.putShort(contentHeight);
        // numPages
        buffer.put(numPages);
        // startPage
        buffer.put(startPage);

        // multiple of 2 so we don't need padding

        // pageOffsets
        for(short offset : pageOffsets)
        {
            buffer.putShort(offset);
        }
    }

    @Override
    public short calcStructSize()
    {
        short structSize = super.calcStructSize();
        // contentHeight
        structSize += 2;
        // numPages
        structSize += 1;
        // startPage
        structSize += 1;
        // multiple of 2 so we don't need padding
        // pageOffsets
        structSize += numPages * 2;

        return structSize;
    }

    protected short getStructId()
    {
        return StructType.PAGINATION_LAYER.id();
    }
}
