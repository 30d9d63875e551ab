package com.adobe.air;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipFile;

/**
 * Walks a zip's central directory in entry order, for the Unix modes of its entries.
 */
public class CentralDirectoryReader
{
    public CentralDirectoryReader(ZipFile zip) throws IOException
    {
        // The file is reopened by name with Commons Compress, whose entries expose the Unix mode.
        // The given ZipFile is used only for its path and is not closed here.
        m_zip = org.apache.commons.compress.archivers.zip.ZipFile.builder().setFile(new File(zip.getName())).get();
        // Entries come in central directory order, and advanceHeader checks the caller's order
        // against it.
        m_entries = m_zip.getEntries();
    }

    /** Moves to the header of the named entry, the next in order. */
    public void advanceHeader(String name) throws IOException
    {
        // Callers must ask for every entry in that same order; a skipped or reordered name throws.
        if (!m_entries.hasMoreElements())
            throw new IOException("no central directory header for " + name);
        m_current = m_entries.nextElement();
        if (!m_current.getName().equals(name))
            throw new IOException("central directory header " + m_current.getName() + " found where " + name + " was expected");
    }

    /** The Unix mode of the current entry; 0 when it has none. */
    public long getPermissions()
    {
        return m_current == null ? 0 : m_current.getUnixMode();
    }

    public void close() throws IOException
    {
        m_zip.close();
    }

    private org.apache.commons.compress.archivers.zip.ZipFile m_zip;
    private Enumeration<ZipArchiveEntry> m_entries;
    private ZipArchiveEntry m_current;
}
