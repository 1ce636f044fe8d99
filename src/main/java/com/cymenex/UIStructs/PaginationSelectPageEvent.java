/*
 * Event asking a pagination layer to show a given page; it serializes the layer id and then the
 * page index, each as a 4-byte int.
 */
package com.cymenex.UIStructs;

import java.nio.ByteBuffer;

public class PaginationSelectPageEvent extends Event
{
    int layerId = 0;
    int pageIndex = 0;
    public PaginationSelectPageEvent(int _layerId, int _pageIndex)
    {
        super(EventType.PAGINATION_SELECT_PAGE.value());
        layerId = _layerId;
        pageIndex = _pageIndex;
    }

    @Override
    public void onSerialize(ByteBuffer buffer)
    {
        buffer.putInt(layerId);
        buffer.putInt(pageIndex);
    }
}
