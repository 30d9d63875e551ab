package com.adobe.air;

import java.io.IOException;
import java.util.zip.ZipFile;

/**
 * Walks a zip's central directory in entry order, for the Unix modes of its entries.
 */
public class CentralDirectoryReader
{
    public CentralDirectoryReader(ZipFile zip) throws IOException
    {
        throw new UnsupportedOperationException();
    }

    /** Moves to the header of the named entry, the next in order. */
    public void advanceHeader(String name) throws IOException
    {
        throw new UnsupportedOperationException();
    }

    /** The Unix mode of the current entry; 0 when it has none. */
    public long getPermissions()
    {
        throw new UnsupportedOperationException();
    }

    public void close() throws IOException
    {
    }
}
