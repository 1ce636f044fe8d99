package com.cymenex.UIStructs;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * Layout: a 2-byte entry count, a 2-byte total size, one 4-byte id/offset pair per entry, the
 * terminated strings, then zero padding to a multiple of 4.
 */
public class StringTable
{
    ArrayList<Entry> entries;
    int totalDataSize;
    int paddingSize;

    public class Entry
    {
        StringRef stringRef;
        short addressInTable;

        public Entry(StringRef _stringRef, short _addressInTable)
        {
            stringRef = _stringRef;
            addressInTable = _addressInTable;
        }
    }

    /**
     * An empty table is just the two size fields: 4 bytes, no entries, no padding.
     */
    public StringTable()
    {
        entries = new ArrayList<Entry>();

        // we at least need the size fields
        totalDataSize = 2 + 2;
    }

    /**
     * Offsets count from the start of the table. For strings "a" and "bc": pairs end at 12, "a"
     * sits at 12 (2 bytes), "bc" at 14 (3 bytes), the data ends at 17, and 3 padding bytes give a
     * total of 20.
     */
    public StringTable(HashSet<String> strings)
    {
        // we start at a size of 4 because that's how big the 2 size fields are
        // they will always be at the beginning of the struct. After that, we have our entry key/offset pairs,
        // followed by all our raw data strings
        int curPos = 4;

        // 4 bytes for each entry key/offset pair
        curPos += strings.size() * 4;

        entries = new ArrayList<Entry>();
        for (String string : strings)
        {
            StringRef stringRef = StringRef.refFromString(string);
            // Offsets are shorts, so they wrap once the table passes 32767 bytes.
            entries.add(new Entry(stringRef, (short)curPos));

            curPos += stringRef.bufferLen();
        }

        // child field alignment is 4 bytes, so we need padding to make the total size divisible by 4
        totalDataSize = curPos;
        // The outer % 4 turns a remainder of 4 into 0, so already aligned sizes get no padding.
        paddingSize = (4 - totalDataSize % 4) % 4;
        totalDataSize += paddingSize;
    }

    public int calcStructSize()
    {
        return totalDataSize;
    }

    public void serialize(ByteBuffer buffer)
    {
        // 2 bytes for tableSize
        buffer.putShort((short)entries.size());
        // 2 bytes for totalDataSize
        buffer.putShort((short)totalDataSize);

        // entries
        for (int i = 0; i < entries.size(); ++i)
        {
            // each key is 2 bytes
            buffer.putShort(entries.get(i).stringRef.getStringId());
            // each value is 2 bytes
            buffer.putShort(entries.get(i).addressInTable);
        }

        // Strings are written in the same order their offsets were assigned, so each offset points
        // at its own string.
        for (int i = 0; i < entries.size(); ++i)
        {
            // write string into buffer
            byte[] bytes = entries.get(i).stringRef.getTextBytes();
            for (int j = 0; j < bytes.length; ++j)
            {
                buffer.put(bytes[j]);
            }
        }

        for (int i = 0; i < paddingSize; ++i)
        {
            buffer.put((byte)(0));
        }
    }
}
