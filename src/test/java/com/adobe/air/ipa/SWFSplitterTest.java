/*
 * Writes one SWF holding two ABC tags, a show-frame and an end tag, once uncompressed (F) and once
 * zlib-compressed (C), runs SWFSplitter.main on each and checks that every ABC lands in its own
 * numbered file and that the rewritten SWF keeps only the other tags.
 */
package com.adobe.air.ipa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SWFSplitterTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A tag with the long length form. */
    private static byte[] tag(int code, String body)
    {
        byte[] b = (" ".repeat(6) + body).getBytes(StandardCharsets.ISO_8859_1);
        // The long form sets the low six bits to 0x3f; for code 82, 82<<6|0x3f is 0x14bf, so b[0]
        // is 0xbf and b[1] is 82>>2, which is 0x14.
        b[0] = (byte) (code << 6 | 0x3f);
        b[1] = (byte) (code >> 2);
        // Only the low length byte is set, so bodies must stay under 256 bytes.
        b[2] = (byte) body.length();
        b[3] = b[4] = b[5] = 0;
        return b;
    }

    /** Tag data after the frame size, rate and count. */
    private static byte[] body(byte[]... tags) throws Exception
    {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // A zero-bit RECT fits in byte 0, a frame rate of 0,24 is 24.0 in 8.8 fixed point and a
        // count of 1,0 is one frame.
        b.write(new byte[] { 0, 0, 24, 1, 0 });
        for (byte[] t : tags)
            b.write(t);
        return b.toByteArray();
    }

    @Test
    public void writesTheAbcsAndTheSwfWithoutThem() throws Exception
    {
        byte[] show = tag(1, ""), end = tag(0, "");
        byte[] body = body(tag(82, "\1\0\0\0frame1\0ABC one"), show, tag(72, "ABC two"), end);
        for (char sig : new char[] { 'F', 'C' })
        {
            File dir = tmp.newFolder();
            File in = new File(dir, "in.swf"), out = new File(dir, "out.swf"), opts = new File(dir, "o.ser");
            AOTCompiler.writeObject(new AOTCompilerOptions(), opts);
            ByteArrayOutputStream swf = new ByteArrayOutputStream();
            swf.write(new byte[] { (byte) sig, 'W', 'S', 19, (byte) (body.length + 8), 0, 0, 0 });
            if (sig == 'C')
            {
                DeflaterOutputStream z = new DeflaterOutputStream(swf);
                z.write(body);
                // finish completes the deflate stream without closing swf.
                z.finish();
            }
            else
            {
                swf.write(body);
            }
            Files.write(in.toPath(), swf.toByteArray());

            SWFSplitter.main(new String[] { opts.getPath(), in.getPath(), out.getPath(), dir.getPath() });

            assertEquals("ABC one", Files.readString(new File(dir, "0000-frame1.abc").toPath()));
            assertEquals("ABC two", Files.readString(new File(dir, "0001.abc").toPath()));
            byte[] stripped = Files.readAllBytes(out.toPath());
            byte[] rest = Arrays.copyOfRange(stripped, 8, stripped.length);
            if (sig == 'C')
                rest = new InflaterInputStream(new ByteArrayInputStream(rest)).readAllBytes();
            // The new length is 25: the 8-byte header plus the 5 frame bytes and two empty 6-byte
            // tags.
            assertArrayEquals(new byte[] { (byte) sig, 'W', 'S', 19, 25, 0, 0, 0 }, Arrays.copyOf(stripped, 8));
            assertArrayEquals(body(show, end), rest);
        }
    }
}
