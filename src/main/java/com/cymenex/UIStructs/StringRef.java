/*
 * Pairs a string with a 16-bit id taken from its hash code. refFromString interns refs through
 * ResourceRepository, so equal text shares one instance. getTextBytes gives the zero-terminated
 * UTF-8 bytes that StringTable sizes and writes.
 */
package com.cymenex.UIStructs;

import java.nio.charset.Charset;

public class StringRef
{
    String string;
    short stringId;

    public static short getStringId(String string)
    {
        // Uses the same truncation as the constructor, so a hashCode of 65537 gives id 1; a null
        // string gives 0.
        return string == null ? (short)0 : (short)string.hashCode();
    }

    public short getStringId()
    {
        return stringId;
    }

    public static StringRef refFromString(String string)
    {
        StringRef stringRef = ResourceRepository.getStringRef(string);
        if (stringRef == null)
        {
            stringRef = new StringRef(string);
            ResourceRepository.registerStringRef(stringRef);
        }
        return stringRef;
    }

    private StringRef(String string)
    {
        this.string = string;
        this.stringId = (short)(string.hashCode());
    }

    /**
     * For example, "Hi" encodes to 2 bytes and the method returns 3 bytes including the
     * terminator; a null string returns just the single 0.
     */
    public byte[] getTextBytes()
    {
        if (string == null)
        {
            // we need at least a blank, terminated string
            byte[] terminated = {0};
            return terminated;
        }
        Charset utf8Charset = Charset.forName("UTF-8");
        byte[] bytes = string.getBytes(utf8Charset);
        byte[] terminated = new byte[bytes.length + 1];
        for (int i = 0; i < bytes.length; ++i)
        {
            terminated[i] = bytes[i];
        }
        // Strings must always be terminated with a 0
        terminated[bytes.length] = 0;
        return terminated;
    }

    public int bufferLen()
    {
        // Encodes the string again on every call.
        return getTextBytes().length;
    }

    @Override
    public boolean equals(Object other)
    {
        // Equality is by the 16-bit id alone, which keeps it consistent with hashCode.
        return other.hashCode() == hashCode();
    }

    @Override
    public int hashCode()
    {
        return stringId;
    }
}
