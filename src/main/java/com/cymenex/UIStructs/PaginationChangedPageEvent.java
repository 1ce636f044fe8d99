/*
 * Event reporting that a pagination layer moved to a page; its payload is the layer id and then
 * the page index, each as a 4-byte int.
 */
package com.cymenex.UIStructs;

import java.nio.ByteBuffer;

public class PaginationChangedPageEvent extends Event
{
    int layerId = 0;
    int pageIndex = 0;
    public PaginationChangedPageEvent(int _layerId, int _pageIndex)
    {
        super(EventType.PAGINATION_CHANGED_PAGE.value());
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
