/*
 * Static registries of string refs and image data, shared by every caller in the process. Both are
 * searched linearly so existing resources are reused rather than recreated.
 * StringRef.refFromString looks a string up here and registers a new ref when none matches.
 */
package com.cymenex.UIStructs;

import java.util.ArrayList;

public class ResourceRepository
{
    static ArrayList<StringRef> strings = new ArrayList<StringRef>();
    static ArrayList<ImageData> images = new ArrayList<ImageData>();

    /**
     * Returns the first registered image whose uri equals the given one; returns null for a null
     * uri or when nothing matches.
     */
    static ImageData getImageWithUri(String uri)
    {
        if (uri != null)
        {
            for (int i = 0; i < images.size(); ++i)
            {
                ImageData data = images.get(i);
                if (data.uri != null && data.uri.equals(uri))
                    return data;
            }
            return null;
        }
        return null;
    }

    static void registerImage(ImageData img) { images.add(img); }

    static StringRef getStringRef(String string)
    {
        for (int i = 0; i < strings.size(); ++i)
        {
            StringRef ref = strings.get(i);
            // Matches by exact string text, not by the 16-bit id.
            if (ref.string.equals(string))
            {
                return ref;
            }
        }
        return null;
    }

    static void registerStringRef(StringRef stringRef)
    {
        strings.add(stringRef);
    }
}
