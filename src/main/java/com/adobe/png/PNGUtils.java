/*
 * Rewrites PNG images into new in-memory streams. addTransparentBorder decodes and re-encodes the
 * pixels through ImageIO. updatePNGMetadata copies the bytes unchanged and splices two chunks,
 * built by writeChunk, in just before IEND.
 */
package com.adobe.png;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;

/**
 * Changes to PNG images: a transparent border, and text chunks of metadata.
 */
public class PNGUtils
{
    /** A copy of the image with {@code width} transparent pixels added on every side. */
    public static InputStream addTransparentBorder(InputStream png, int width) throws IOException
    {
        BufferedImage in = ImageIO.read(png);
        if (in == null)
            throw new IOException("not an image");
        // Each side grows by width: 100x50 with width 4 becomes 108x58, with the source drawn at
        // (4,4). A new ARGB image starts as all zeros, which is fully transparent.
        BufferedImage out = new BufferedImage(in.getWidth() + 2 * width, in.getHeight() + 2 * width, BufferedImage.TYPE_INT_ARGB);
        out.createGraphics().drawImage(in, width, width, null);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(out, "png", bytes);
        return new ByteArrayInputStream(bytes.toByteArray());
    }

    /**
     * Inserts before IEND a tEXt chunk {@code key} = {@code text + version} and an iTXt chunk
     * {@code dataKey} holding {@code data} (UTF-8 text).
     */
    public static InputStream updatePNGMetadata(InputStream png, String key, String text, String version, String dataKey, byte[] data) throws IOException
    {
        byte[] in = png.readAllBytes();
        ByteBuffer buf = ByteBuffer.wrap(in);
        int pos = 8;
        // Each chunk is a 4-byte length, a 4-byte type, the data and a 4-byte CRC, so a step is 12
        // plus the length: from pos 8, a 13-byte chunk moves pos to 33. The loop stops with pos at
        // the IEND chunk or past the end.
        while (pos + 8 <= in.length && !"IEND".equals(new String(in, pos + 4, 4, StandardCharsets.ISO_8859_1)))
            pos += 12 + buf.getInt(pos);
        // The signature is checked after the walk; pos + 8 past the end means no IEND was found.
        if (in.length < 8 || buf.getLong(0) != 0x89504e470d0a1a0aL || pos + 8 > in.length)
            throw new IOException("not a PNG image");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(in, 0, pos);
        writeChunk(out, "tEXt", (key + "\0" + text + version).getBytes(StandardCharsets.ISO_8859_1));
        ByteArrayOutputStream itxt = new ByteArrayOutputStream();
        // The five zero bytes end the keyword, set the compression flag and method to zero, and
        // end an empty language tag and an empty translated keyword, so the raw data follows as
        // uncompressed text.
        itxt.write((dataKey + "\0\0\0\0\0").getBytes(StandardCharsets.ISO_8859_1));
        itxt.write(data);
        writeChunk(out, "iTXt", itxt.toByteArray());
        out.write(in, pos, in.length - pos);
        return new ByteArrayInputStream(out.toByteArray());
    }

    private static void writeChunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException
    {
        byte[] typeBytes = type.getBytes(StandardCharsets.ISO_8859_1);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        // The length is big-endian, the ByteBuffer default. The CRC covers the type and data but
        // not the length, and the cast keeps its low 32 bits.
        out.write(ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(typeBytes);
        out.write(data);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
