/*
 * Builds application and extension descriptors from inline XML and checks which numbered error
 * each bad one raises, either at construction or from validate. The helpers wrap a body in an
 * application element whose namespace ends in the version under test, add the minimal id,
 * filename, versionNumber and initialWindow content, and build ValidationParams from short version
 * strings. Errors are matched on the "error N:" text of the exception message. The icon tests
 * write real files into the temporary folder and pass a map from package path to file, so
 * validation can read the icon bytes.
 */
package com.adobe.air;

import static org.junit.Assert.*;

import com.adobe.air.ApplicationDescriptor.ValidationParams;
import com.adobe.air.ipa.IosExtensionDescriptor;
import com.adobe.air.validator.DescriptorValidationException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.SortedMap;
import java.util.TreeMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The descriptor rules, through ApplicationDescriptor and the extension descriptors.
 */
public class DescriptorTest
{
    private static final String NS = "http://ns.adobe.com/air/application/";
    /**
     * BASE uses versionNumber, which suits the newer namespaces; the 1.0 descriptors below use
     * version instead.
     */
    private static final String BASE = "<id>a.b</id><filename>App</filename><versionNumber>1.0.0</versionNumber>";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static InputStream in(String s)
    {
        return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
    }

    private static ApplicationDescriptor app(String version, String body) throws DescriptorValidationException
    {
        // The namespace is NS followed by the version, so app("3.2", ...) declares
        // .../application/3.2. The constructor parses the XML and checks it at once.
        return new ApplicationDescriptor(in("<application xmlns=\"" + NS + version + "\">" + body + "</application>"));
    }

    private static ApplicationDescriptor app25(String version, String extra) throws DescriptorValidationException
    {
        return app(version, BASE + "<initialWindow><content>a.swf</content></initialWindow>" + extra);
    }

    private static ValidationParams params(String min, String minExt, String... profiles)
    {
        // A null minimum stays null instead of becoming NS alone. The profiles array is passed as
        // given, and the last flag is the one checkIcon uses to allow crushed PNGs.
        return new ValidationParams(min == null ? null : NS + min, minExt == null ? null : NS + minExt, profiles, false, false);
    }

    private static void fails(ApplicationDescriptor d, ValidationParams p, String code)
    {
        try {
            d.validate(p);
            // fail throws AssertionError, which the catch below does not handle, so a descriptor
            // that passes validation fails the test.
            fail("expected error " + code);
        } catch (DescriptorValidationException e) {
            // The trailing colon keeps a short code from matching a longer one: "error 30:" does
            // not match "error 306:".
            assertTrue(e.getMessage(), e.getMessage().contains("error " + code + ":"));
        }
    }

    @Test
    public void namespaceBelowMinimumGives307() throws Exception
    {
        fails(app25("2.5", ""), params("3.0", null), "307");
        // A namespace at or above the minimum passes, so both 3.7 and 3.0 meet a minimum of 3.0.
        app25("3.7", "").validate(params("3.0", null));
        app25("3.0", "").validate(params("3.0", null));
    }

    @Test
    public void missingRequiredProfileGives306() throws Exception
    {
        fails(app25("2.5", "<supportedProfiles>desktop extendedDesktop</supportedProfiles>"), params(null, null, "mobileDevice"), "306");
        // One overlapping profile is enough: mobileDevice appears both in the list and among the
        // required profiles.
        app25("2.5", "<supportedProfiles>desktop mobileDevice</supportedProfiles>").validate(params(null, null, "tv", "mobileDevice"));
        // With no supportedProfiles element, a 3.2 descriptor accepts mobileDevice. The 1.0
        // descriptor below accepts desktop but rejects mobileDevice.
        app25("3.2", "").validate(params(null, null, "mobileDevice"));
        ApplicationDescriptor old = app("1.0", "<id>a</id><filename>A</filename><version>1</version><initialWindow><content>a.swf</content></initialWindow>");
        old.validate(params(null, null, "desktop"));
        fails(old, params(null, null, "mobileDevice"), "306");
    }

    @Test
    public void extensionsFollowTheParams() throws Exception
    {
        ApplicationDescriptor d = app25("3.2", "<extensions><extensionID>x.y</extensionID></extensions>");
        // An extensions element with no minimum extension namespace gives 112. A minimum of 3.7,
        // above the descriptor's 3.2, gives 117, and a minimum of 3.0 passes.
        fails(d, params(null, null), "112");
        fails(d, params(null, "3.7"), "117");
        d.validate(params(null, "3.0"));
        app25("3.2", "").validate(params(null, null));
    }

    @Test
    public void depthAndStencilNeedsDirectRenderMode() throws Exception
    {
        String w = "<initialWindow><content>a.swf</content>%s<depthAndStencil>false</depthAndStencil></initialWindow>";
        // The template places the optional renderMode before depthAndStencil. Only direct passes;
        // no renderMode or gpu gives 118.
        fails(app("3.2", BASE + String.format(w, "")), params(null, null), "118");
        fails(app("3.2", BASE + String.format(w, "<renderMode>gpu</renderMode>")), params(null, null), "118");
        app("3.2", BASE + String.format(w, "<renderMode>direct</renderMode>")).validate(params(null, null));
    }

    @Test
    public void versionAndNameFallBack() throws Exception
    {
        ApplicationDescriptor d = app("1.0", "<id>a</id><filename>App</filename><version>1.2.3 beta</version><initialWindow><content>a.swf</content></initialWindow>");
        // The 1.0 version string "1.2.3 beta" yields versionNumber 1.2.3. With no name element,
        // both the name and the window title fall back to the filename.
        assertEquals("1.2.3", d.versionNumber());
        assertEquals("App", d.name());
        assertEquals("App", d.initialWindowTitle());
        ApplicationDescriptor n = app25("15.0", "<name><text xml:lang=\"en\">Hi</text><text xml:lang=\"fr\">Salut</text></name>");
        assertEquals("Hi", n.name());
        // name() returns the en text, localizedNames maps each xml:lang, and versionLabel falls
        // back to the versionNumber 1.0.0 from BASE.
        assertEquals("Salut", n.localizedNames().get("fr"));
        assertEquals("1.0.0", n.versionLabel());
    }

    @Test
    public void brokenDescriptorsFail() throws Exception
    {
        String noId = "<filename>A</filename><versionNumber>1</versionNumber><initialWindow><content>a.swf</content></initialWindow>";
        try {
            app("2.5", noId);
            fail();
        } catch (DescriptorValidationException e) {
            // A missing id makes the constructor throw at once with error 103, and the message
            // names the field.
            assertTrue(e.getMessage(), e.getMessage().contains("error 103:") && e.getMessage().contains("id"));
        }
        // Passing false keeps the errors on the object instead of throwing, and failIfError raises
        // them later.
        ApplicationDescriptor kept = new ApplicationDescriptor(in("<application xmlns=\"" + NS + "2.5\">" + noId + "</application>"), false);
        assertTrue(kept.hasErrors());
        try {
            kept.failIfError();
            fail();
        } catch (DescriptorValidationException e) {
            assertTrue(e.getMessage().contains("error 103:"));
        }
        try {
            // 9.9 is not a known namespace, which gives 102.
            app("9.9", BASE);
            fail();
        } catch (DescriptorValidationException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("error 102:"));
        }
        File file = tmp.newFile("app.xml");
        Files.writeString(file.toPath(), "<application xmlns=\"" + NS + "3.0\">\n<id>");
        try {
            new ApplicationDescriptor(file);
            fail();
        } catch (DescriptorValidationException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith(file.getPath() + "(2): error 101:"));
        }
    }

    @Test
    public void extensionDescriptorsNeedKnownNamespaceAndId() throws Exception
    {
        String ext = "http://ns.adobe.com/air/extension/";
        try {
            // The third argument becomes the message prefix. The 3.0 extension namespace is
            // rejected for the iOS platform descriptor, while 3.5 is accepted just below.
            new IosExtensionDescriptor(in("<platform xmlns=\"" + ext + "3.0\"/>"), true, "platform.xml");
            fail();
        } catch (DescriptorValidationException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("platform.xml: error 102:"));
        }
        new IosExtensionDescriptor(in("<platform xmlns=\"" + ext + "3.5\"/>"), true, "platform.xml");
        try {
            // An extension descriptor without an id gives 103.
            new ExtensionDescriptor(in("<extension xmlns=\"" + ext + "3.5\"><versionNumber>1</versionNumber></extension>"), true, "extension.xml");
            fail();
        } catch (DescriptorValidationException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("error 103:"));
        }
    }

    private File file(String name, byte[] bytes) throws IOException
    {
        File f = new File(tmp.getRoot(), name);
        Files.write(f.toPath(), bytes);
        return f;
    }

    /**
     * Writes only the PNG signature, an optional CgBI chunk and an IHDR chunk. That is enough for
     * the validator to tell a PNG apart, read its size and see whether it is crushed.
     */
    private static byte[] png(int width, int height, boolean crushed) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
        if (crushed) {
            // When crushed is set, a four-byte CgBI chunk goes ahead of IHDR. The eight zeros are
            // its data and its CRC.
            out.writeInt(4);
            out.writeBytes("CgBI");
            out.write(new byte[8]);
        }
        out.writeInt(13);
        out.writeBytes("IHDR");
        out.writeInt(width);
        out.writeInt(height);
        // The nine zeros fill the five one-byte IHDR fields after the size, plus the chunk's
        // four-byte CRC.
        out.write(new byte[9]);
        return bytes.toByteArray();
    }

    private void checkIcon(byte[] icon, boolean allowCrushed, String code) throws Exception
    {
        ApplicationDescriptor d = app25("3.7", "<icon><image48x48>icons/i.png</image48x48></icon>");
        // Keys are paths inside the package and values are files on disk. icons/i.png maps to a
        // file named i.png, and a.swf is included because the initial window content names it.
        SortedMap<String, File> sources = new TreeMap<String, File>();
        sources.put("a.swf", file("a.swf", new byte[] { 'F', 'W', 'S', 26, 8, 0, 0, 0 }));
        sources.put("icons/i.png", file("i.png", icon));
        ValidationParams p = new ValidationParams(null, null, new String[0], false, allowCrushed);
        try {
            d.validate(p, sources);
            // This line runs only when validation passes, so it fails the test if an error code
            // was expected.
            assertNull("expected error " + code, code);
        } catch (DescriptorValidationException e) {
            // A thrown error counts only when an error was expected and its code matches.
            assertTrue(e.getMessage(), code != null && e.getMessage().contains("error " + code + ":"));
        }
    }

    @Test
    public void iconsMustBeDeclaredSizePNGs() throws Exception
    {
        // A 48x48 PNG fits the declared slot. A 32x32 PNG gives 305, non-PNG bytes give 304, and a
        // crushed PNG gives 308 unless the params allow it.
        checkIcon(png(48, 48, false), false, null);
        checkIcon(png(32, 32, false), false, "305");
        checkIcon("GIF89a not a png".getBytes(StandardCharsets.US_ASCII), false, "304");
        checkIcon(png(48, 48, true), false, "308");
        checkIcon(png(48, 48, true), true, null);
    }
}
