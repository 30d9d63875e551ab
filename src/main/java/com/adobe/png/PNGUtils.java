package com.adobe.png;

import java.io.IOException;
import java.io.InputStream;

/**
 * Changes to PNG images: a transparent border, and text chunks of metadata.
 */
public class PNGUtils
{
    public static InputStream addTransparentBorder(InputStream png, int width) throws IOException
    {
        throw new UnsupportedOperationException();
    }

    public static InputStream updatePNGMetadata(InputStream png, String key, String text, String version, String dataKey, byte[] data) throws IOException
    {
        throw new UnsupportedOperationException();
    }
}
