/*
 * Packages a small AIR application into APKs through the jar and inspects the result two ways.
 * aapt's badging dump shows the package name, version, label, activity and permissions. A
 * verifying JarFile shows that every entry outside META-INF is signed. setUp builds the shared
 * inputs: key store, SWF, two icons and a 15.0 descriptor. The mistakes test runs a table of bad
 * command lines, each of which must fail with a given exit code and message and leave no APK
 * behind.
 */
package com.adobe.air;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** -package -target apk* through the jar, checked with aapt and the JDK's jar verification. */
public class APKIT
{
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    File dir;

    static final String[] SIGN = { "-storetype", "pkcs12", "-keystore", "c.p12", "-storepass", "secret" };

    @Before
    public void setUp() throws Exception
    {
        dir = tmp.getRoot();
        // Creates c.p12 with alias k, matching the key store and password named in SIGN.
        Adt.tool(dir, "keytool", "-genkeypair", "-keystore", "c.p12", "-storetype", "pkcs12", "-storepass", "secret", "-alias", "k",
                 "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=Test", "-validity", "30");
        Files.write(new File(dir, "app.swf").toPath(), new byte[] { 'F', 'W', 'S', 10, 8, 0, 0, 0 });
        new File(dir, "icons").mkdir();
        // Writes blank 48 and 72 pixel ARGB PNGs, the two images the descriptor's icon element
        // names.
        for (int size : new int[] { 48, 72 })
            ImageIO.write(new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB), "png", new File(dir, "icons/i" + size + ".png"));
        descriptor("app.xml", "15.0", "");
    }

    void descriptor(String name, String ns, String additions) throws Exception
    {
        // The 2.0 namespace gets a version element and no android block; any other namespace gets
        // versionNumber plus manifest additions.
        String version = ns.equals("2.0") ? "<version>1.2.3</version>" : "<versionNumber>1.2.3</versionNumber>";
        Files.writeString(new File(dir, name).toPath(), "<application xmlns=\"http://ns.adobe.com/air/application/" + ns + "\">"
                + "<id>com.example.hello</id><filename>Hello</filename><name>Hello</name>" + version
                + "<initialWindow><content>app.swf</content></initialWindow><supportedProfiles>mobileDevice</supportedProfiles>"
                + "<icon><image48x48>icons/i48.png</image48x48><image72x72>icons/i72.png</image72x72></icon>"
                + (ns.equals("2.0") ? "" : "<android><manifestAdditions><![CDATA[<manifest android:installLocation=\"auto\">"
                + "<uses-permission android:name=\"android.permission.INTERNET\"/>" + additions + "</manifest>]]></manifestAdditions></android>")
                + "</application>");
    }

    Adt adt(String target, String[] options, String... rest) throws Exception
    {
        // Arguments run in this order: -package, -target and its value, then options, then rest,
        // which starts with the output file.
        List<String> args = new ArrayList<String>(List.of("-package", "-target", target));
        Collections.addAll(args, options);
        Collections.addAll(args, rest);
        return Adt.run(dir, null, args.toArray(new String[0]));
    }

    String[] with(String... options)
    {
        // The given options come first, followed by the signing options.
        List<String> all = new ArrayList<String>(List.of(options));
        Collections.addAll(all, SIGN);
        return all.toArray(new String[0]);
    }

    /** The APK's entry names, after checking that every entry but the signature files is signed. */
    static List<String> verifiedEntries(File apk) throws Exception
    {
        List<String> names = new ArrayList<String>();
        // Opening with verification on means each entry's signers are known only after its bytes
        // have been read to the end, which is why readAllBytes comes before getCodeSigners.
        try (JarFile jar = new JarFile(apk, true)) {
            for (JarEntry e : Collections.list(jar.entries())) {
                jar.getInputStream(e).readAllBytes();
                names.add(e.getName());
                // Directories and entries under META-INF/, where the signature files live, are not
                // required to carry signers.
                if (!e.isDirectory() && !e.getName().startsWith("META-INF/"))
                    assertNotNull(e.getName() + " is not signed", e.getCodeSigners());
            }
        }
        return names;
    }

    String badging(File apk) throws Exception
    {
        // aapt must be on the PATH; stderr is merged so a failure message appears in the
        // assertion.
        Process p = new ProcessBuilder("aapt", "dump", "badging", apk.getPath()).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(out, 0, p.waitFor());
        return out;
    }

    @Test
    public void apk() throws Exception
    {
        Adt r = adt("apk", SIGN, "hello.apk", "app.xml", "app.swf", "icons");
        assertEquals(r.out, 0, r.exit);
        File apk = new File(dir, "hello.apk");
        String b = badging(apk);
        // A versionNumber of 1.2.3 must appear as versionCode 1002003, and the package name gets
        // an air. prefix.
        assertTrue(b, b.contains("package: name='air.com.example.hello' versionCode='1002003' versionName='1.2.3'"));
        assertTrue(b, b.contains("application-label:'Hello'"));
        assertTrue(b, b.contains("launchable-activity: name='air.com.example.hello.AppEntry'"));
        assertTrue(b, b.contains("uses-permission: name='android.permission.INTERNET'"));
        assertFalse(b, b.contains("application-debuggable"));
        List<String> names = verifiedEntries(apk);
        for (String name : new String[] { "classes.dex", "assets/app.swf", "assets/icons/i48.png", "assets/META-INF/AIR/application.xml",
                                          "res/drawable-mdpi-v4/icon.png", "res/drawable-hdpi-v4/icon.png" })
            assertTrue(name + " in " + names, names.contains(name));
        // A plain apk target must contain no native libraries under lib/.
        assertFalse(names.toString(), names.stream().anyMatch(n -> n.startsWith("lib/")));
    }

    @Test
    public void captiveRuntime() throws Exception
    {
        // With -arch x86, only the x86 copy of libCore.so may be packed.
        Adt r = adt("apk-captive-runtime", with("-arch", "x86"), "hello.apk", "app.xml", "app.swf", "icons");
        assertEquals(r.out, 0, r.exit);
        File apk = new File(dir, "hello.apk");
        assertTrue(badging(apk).contains("native-code: 'x86'"));
        List<String> names = verifiedEntries(apk);
        assertTrue(names.toString(), names.contains("lib/x86/libCore.so"));
        assertFalse(names.toString(), names.contains("lib/armeabi-v7a/libCore.so"));
    }

    @Test
    public void mistakes() throws Exception
    {
        descriptor("old.xml", "2.0", "");
        descriptor("bad.xml", "15.0", "<application android:debuggable=\"maybe\"/>");
        new File(dir, "notsdk").mkdir();
        // beta.xml equals app.xml with its only 1.2.3, the versionNumber, changed to 1.2.3-beta.
        Files.writeString(new File(dir, "beta.xml").toPath(), Files.readString(new File(dir, "app.xml").toPath()).replace("1.2.3", "1.2.3-beta"));
        // Each row gives the expected exit code, an output fragment, the target, the options, and
        // then any extra arguments.
        Object[][] cases = {
            { 12, "Invalid versionNumber 1.2.3-beta", "apk", SIGN, "beta.xml" },
            { 2, "Signing options required to package APK", "apk", new String[0], "app.xml" },
            { 2, "-arch must be followed by (armv7 | x86)", "apk", with("-arch", "arm64"), "app.xml" },
            { 2, "-tsa option not supported", "apk", with("-tsa", "none"), "app.xml" },
            { 2, "Option -airDownloadURL can be only used with", "apk-captive-runtime", with("-airDownloadURL", "http://example.com/r.apk"), "app.xml" },
            { 12, "namespace must be 2.5 or later", "apk", SIGN, "old.xml" },
            { 12, "is not an Android SDK", "apk", SIGN, "app.xml", "-platformsdk", "notsdk" },
            { 17, "String types not allowed (at 'debuggable' with value 'maybe')", "apk", SIGN, "bad.xml" },
        };
        for (Object[] c : cases) {
            List<String> rest = new ArrayList<String>(List.of("x.apk"));
            // Extra arguments go after x.apk and before app.swf and icons, so the -platformsdk row
            // runs x.apk app.xml -platformsdk notsdk app.swf icons.
            for (int i = 4; i < c.length; i++)
                rest.add((String) c[i]);
            Collections.addAll(rest, "app.swf", "icons");
            Adt r = adt((String) c[2], (String[]) c[3], rest.toArray(new String[0]));
            assertEquals(r.out, c[0], r.exit);
            assertTrue(r.out, r.out.contains((String) c[1]));
            // A failed run must not leave a partial x.apk behind.
            assertFalse(new File(dir, "x.apk").exists());
        }
    }
}
