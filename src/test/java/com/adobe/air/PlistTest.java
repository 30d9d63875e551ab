/*
 * Checks Plist parsing and writing: a parsed document serializes to text that reparses to the same
 * text, and nodes can be extended with setSupport and addDictionaryFragment. A second test runs a
 * generated PNG through PNGUtils.addTransparentBorder and updatePNGMetadata and checks that the
 * images still decode and that every chunk's CRC holds.
 */
package com.adobe.air;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adobe.png.PNGUtils;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

import org.junit.Test;

/** Property lists read, changed and written back; PNG images changed by PNGUtils still decode. */
public class PlistTest
{
    @Test
    public void roundTripAndFragment() throws Exception
    {
        String xml = "<?xml version=\"1.0\"?><!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">"
            + "<plist version=\"1.0\"><dict><key>a</key><string>x &amp; y</string><key>n</key><integer>3</integer>"
            + "<key>caps</key><array><string>armv7</string></array><key>d</key><dict><key>t</key><true/></dict></dict></plist>";
        Plist plist = Plist.newFromString(xml);
        String text = plist.getXMLString();
        // A second round trip must give the same text, so writing is stable and escaped text stays
        // escaped.
        assertEquals(text, Plist.newFromString(text).getXMLString());
        assertTrue(text, text.contains("<string>x &amp; y</string>") && text.contains("<integer>3</integer>"));

        Plist.DictionaryNode root = plist.getRootDictionary();
        // setSupport on an array adds a string only when it is missing: armv7 is already there, so
        // the array grows from one element to two.
        root.getNode("caps").setSupport("armv7");
        root.getNode("caps").setSupport("opengles-2");
        assertEquals(2, ((Plist.ArrayNode) root.getNode("caps")).nodeCount());
        // On a dictionary, setSupport adds the key with a true value.
        root.getNode("d").setSupport("u");
        assertEquals(new Plist.BooleanNode(true), ((Plist.DictionaryNode) root.getNode("d")).getNode("u"));

        // Within a fragment a repeated key replaces the earlier value, so "a" ends as "2", over
        // both the original value and the fragment's first one.
        root.addDictionaryFragment("<key>a</key><string>1</string><key>UIDeviceFamily</key><array><string>1</string><string>2</string></array>"
            + "<key>a</key><string>2</string>");
        assertEquals(new Plist.StringNode("2"), root.getNode("a"));
        assertEquals(new Plist.StringNode("2"), ((Plist.ArrayNode) root.getNode("UIDeviceFamily")).getNode(1));
        try {
            // A key with no value is refused with an IOException.
            root.addDictionaryFragment("<key>a</key>");
            throw new AssertionError("a key without a value was accepted");
        } catch (java.io.IOException expected) {
        }
    }

    @Test
    public void pngStillDecodes() throws Exception
    {
        BufferedImage img = new BufferedImage(50, 50, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);

        // A 1-pixel border on each side turns 50 pixels into 52, and the corner pixel's alpha, the
        // top byte of getRGB, is 0.
        BufferedImage bordered = ImageIO.read(PNGUtils.addTransparentBorder(new ByteArrayInputStream(png.toByteArray()), 1));
        assertEquals(52, bordered.getWidth());
        assertEquals(0, bordered.getRGB(0, 0) >>> 24);

        byte[] tagged = PNGUtils.updatePNGMetadata(new ByteArrayInputStream(png.toByteArray()), "Software", "Adobe AIR for iOS ", "15.0",
            "XML:com.adobe.air", "<application/>".getBytes(StandardCharsets.UTF_8)).readAllBytes();
        String s = new String(tagged, StandardCharsets.ISO_8859_1);
        // The Software text chunk joins the two arguments "Adobe AIR for iOS " and "15.0" and
        // comes before the iTXt chunk, and the file still ends with the IEND chunk.
        assertTrue(s.indexOf("tEXtSoftware\0Adobe AIR for iOS 15.0") < s.indexOf("iTXtXML:com.adobe.air") && s.endsWith("IEND\u00aeB`\u0082"));
        assertEquals(50, ImageIO.read(new ByteArrayInputStream(tagged)).getWidth());
        java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(tagged);
        // Chunks start after the 8-byte PNG signature; each is a 4-byte length, a 4-byte type, the
        // data and a 4-byte CRC, so the next chunk starts 12 + length bytes on.
        for (int pos = 8; pos < tagged.length; pos += 12 + b.getInt(pos)) {
            java.util.zip.CRC32 crc = new java.util.zip.CRC32();
            // The CRC covers the type and data, 4 + length bytes from pos + 4, and is read just
            // after them at pos + 8 + length.
            crc.update(tagged, pos + 4, 4 + b.getInt(pos));
            assertEquals((int) crc.getValue(), b.getInt(pos + 8 + b.getInt(pos)));
        }
    }
}
