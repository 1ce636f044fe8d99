package com.cymenex.UIStructs;

import android.content.Context;

import java.nio.ByteBuffer;
import java.util.HashSet;

/**
 * Action bar with one optional image per button. A null URI is sent as image id 0.
 */
public class ActionBarLayer extends Layer {
    String upButtonUri;
    String selectButtonUri;
    String downButtonUri;

    public ActionBarLayer(Rect frame, String aUpButtonUri, String aSelectButtonUri, String aDownButtonUri) {
        super(frame);
        upButtonUri = aUpButtonUri;
        selectButtonUri = aSelectButtonUri;
        downButtonUri = aDownButtonUri;
    }

    public void setUpButtonUri(String upButtonUri) {
        this.upButtonUri = upButtonUri;
    }

    public void setSelectButtonUri(String selectButtonUri) {
        this.selectButtonUri = selectButtonUri;
    }

    public void setDownButtonUri(String downButtonUri) {
        this.downButtonUri = downButtonUri;
    }

    @Override
    protected void onSerialize(Context c, ByteBuffer buffer) {
        // Three 4-byte ints are written in the fixed order up, select, down. This must match the
        // 12 bytes added in calcStructSize.
        buffer.putInt(upButtonUri == null ? 0 : ImageData.imageIdForUri(c, upButtonUri));
        buffer.putInt(selectButtonUri == null ? 0 : ImageData.imageIdForUri(c, selectButtonUri));
        buffer.putInt(downButtonUri == null ? 0 : ImageData.imageIdForUri(c, downButtonUri));
    }

    @Override
    public void getReferencedImages(HashSet<String> referencedImageUris) {
        // The set removes duplicates, so one image used on several buttons is listed once.
        super.getReferencedImages(referencedImageUris);
        if (upButtonUri != null) {
            referencedImageUris.add(upButtonUri);
        }
        if (selectButtonUri != null) {
            referencedImageUris.add(selectButtonUri);
        }
        if (downButtonUri != null) {
            referencedImageUris.add(downButtonUri);
        }
    }

    @Override
    public short calcStructSize() {
        // The total must equal the bytes written by super plus onSerialize, which is 3 × 4 bytes
        // here.
        short structSize = super.calcStructSize();
        structSize += 12;  // upButtonUri, selectButtonUri, downButtonUri
        return structSize;
    }

    @Override
    protected short getStructId() {
        return StructType.ACTION_BAR_LAYER.id();
    }
}
