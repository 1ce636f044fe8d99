/*
 * Gathers what a Window needs to be shown — its string table, its event action table and any
 * images not already preloaded — and serializes them together with the window as one struct. The
 * bundle waits for its images: it registers itself as observer on each pending image and tells its
 * own observer once every image reports downloaded, or forwards a failure. serialize writes
 * nothing until loaded() is true, so it should be called only after the loaded callback.
 */
package com.cymenex.UIStructs;

import android.content.Context;
import android.util.Log;

import com.cymenex.util.AWException;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Random;

public class ResourceBundle extends SerializableStruct implements ResourceObserver
{
    ArrayList<ImageData> images = new ArrayList<ImageData>();
    StringTable stringTable = new StringTable();
    EventActionTable eventActionTable = new EventActionTable();
    Window window;
    /**
     * A random 16-bit id written after the padding byte; it is not checked for uniqueness.
     */
    short resourceBundleId = (short)(new Random().nextInt());
    ResourceObserver observer;

    public ResourceBundle(Context c, StringTable _stringTable, HashSet<String> imageUris, Window _window, ResourceObserver _observer)
    {
        observer = _observer;
        stringTable = _stringTable;

        // Preloaded images are left out, so they are neither waited on nor serialized.
        for (String imageUri : imageUris)
        {
            if (!ImageData.isImagePreloaded(c, imageUri))
                images.add(ImageData.imageDataWithUri(c, imageUri));
        }
        window = _window;
        // The window is dereferenced here, so it must be non-null. A window without an event
        // action table gets an empty one, so serialize and calcStructSize can use the table
        // unconditionally.
        eventActionTable = window.getEventActionTable();
        if (eventActionTable == null)
            eventActionTable = new EventActionTable();

        // With no pending images, the observer is called synchronously from inside the
        // constructor, before the caller holds the returned bundle.
        if (loaded())
        {
            if (observer != null)
                observer.onResourceLoaded(this);
        }
        else
        {
            for (ImageData img : images)
            {
                img.observer = this;
            }
        }
    }

    public Window getWindow()
    {
        return window;
    }

    /**
     * Builds the string table from the window's referenced strings and passes the window's
     * referenced image URIs on to the constructor.
     */
    public static ResourceBundle bundleForWindow(Context c, Window window, ResourceObserver observer)
    {
        HashSet<String> imageUris = window.getReferencedImages();
        HashSet<String> strings = window.getReferencedStrings();
        StringTable stringTable = new StringTable(strings);
        return new ResourceBundle(c, stringTable, imageUris, window, observer);
    }

    public void serialize(Context c, ByteBuffer buffer)
    {
        if (!loaded())
        {
            Log.e("CymenexJS", "Trying to serialize a ResourceBundle that hasn't finished loading!");
            return;
        }

        // After the header the layout is: image count byte, padding byte, 2-byte bundle id, string
        // table, event action table, each image, then the window. calcStructSize adds the same
        // parts.
        super.serialize(c, buffer);

        // numImages
        buffer.put((byte)images.size());

        // padding
        buffer.put((byte)0);

        // resourceId
        buffer.putShort(resourceBundleId);

        stringTable.serialize(buffer);

        eventActionTable.serialize(c, buffer);

        for (int i = 0; i < images.size(); ++i)
        {
            images.get(i).serialize(c, buffer);
        }

        if (window != null)
            window.serialize(c, buffer);
    }

    public short calcStructSize()
    {
        // This only logs; the size is still computed.
        if (!loaded())
            Log.e("CymenexJS", "Can't calc struct size of a ResourceBundle before it's finished loading!");

        short structSize = super.calcStructSize();

        // numImages
        structSize += 1;

        // padding
        structSize += 1;

        // resourceId
        structSize += 2;

        // string table
        structSize += stringTable.calcStructSize();

        // event action table
        structSize += eventActionTable.calcStructSize();

        for (int i = 0; i < images.size(); ++i)
        {
            // An image whose size calculation throws is logged and adds nothing to the total.
            try
            {
                structSize += images.get(i).calcStructSize();
            } catch (Exception e)
            {
                Log.e("CymenexJS", "Invalid image");
                AWException.log(e);
            }
        }

        if (window != null)
            structSize += window.calcStructSize();

        return structSize;
    }

    protected short getStructId()
    {
        return StructType.RESOURCE_BUNDLE.id();
    }

    public short getResourceBundleId()
    {
        return resourceBundleId;
    }

    /**
     * True when every bundled image reports downloaded, which includes the case of no images.
     */
    public boolean loaded()
    {
        for (int i = 0; i < images.size(); ++i)
        {
            if (!images.get(i).getDownloaded())
                return false;
        }
        return true;
    }

    @Override
    public void onResourceLoaded(Object resource)
    {
        if (observer != null)
        {
            for (int i = 0; i < images.size(); ++i)
            {
                if (!images.get(i).getDownloaded())
                    return;
            }
            observer.onResourceLoaded(this);
        }
    }

    @Override
    public void onResourceFailedLoading(Object resource)
    {
        if (observer != null)
            observer.onResourceFailedLoading(this);
    }
}
