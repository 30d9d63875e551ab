/*
 * Runs the packaging tool as a subprocess against inputs built in a fresh temporary folder: a
 * PKCS12 key store, extension descriptors, a two-entry SWC and per-platform folders. Every command
 * goes through run, which checks the exit code and a fragment of the combined output. Packages are
 * read back through entries, which also verifies any signatures.xml it finds. One test checks that
 * packaging directly and preparing then signing give the same signed ANE. Another embeds an
 * unsigned ANE into an airn package through -extdir, and the last walks through rejected command
 * lines.
 */
package com.adobe.air;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** -package -target ane, -prepare x.ane, -sign -target ane and -extdir through the jar. */
public class ANEIT
{
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private File dir;
    /**
     * These key store flags must match the keytool call in inputs: file c.p12, type pkcs12,
     * password secret.
     */
    private static final String[] SIGN = { "-storetype", "pkcs12", "-keystore", "c.p12", "-storepass", "secret", "-tsa", "none" };
    /**
     * Each -platform is followed by its -C folder and the files to take from it, where "." takes
     * the whole folder; iPhone-ARM also gets platform.xml through -platformoptions.
     */
    private static final String[] INPUT = { "extension.xml", "-swc", "vibrate.swc", "-platform", "Android-ARM", "-C", "android", ".",
        "-platform", "iPhone-ARM", "-platformoptions", "platform.xml", "-C", "ios", ".", "-platform", "default", "-C", "default", "library.swf" };
    private static final byte[] SWF = { 'F', 'W', 'S', 13, 8, 0, 0, 0 };

    @Before
    public void inputs() throws Exception
    {
        dir = tmp.getRoot();
        // Creates c.p12 in the test folder with one RSA key under alias k; Adt.tool throws unless
        // keytool exits 0.
        Adt.tool(dir, "keytool", "-genkeypair", "-keyalg", "RSA", "-alias", "k", "-dname", "CN=T", "-storetype", "pkcs12",
                 "-keystore", "c.p12", "-storepass", "secret", "-keypass", "secret");
        write("extension.xml", "<extension xmlns='http://ns.adobe.com/air/extension/15.0'><id>com.example.Vibrate</id>"
              + "<versionNumber>1</versionNumber><platforms><platform name='Android-ARM'/><platform name='iPhone-ARM'/>"
              + "<platform name='default'/></platforms></extension>");
        // This descriptor has no id element; only the mistakes test uses it.
        write("noid.xml", "<extension xmlns='http://ns.adobe.com/air/extension/15.0'><versionNumber>1</versionNumber></extension>");
        write("platform.xml", "<platform xmlns='http://ns.adobe.com/air/extension/15.0'/>");
        // The SWC holds exactly catalog.xml and library.swf, the two root entries the package test
        // expects right after the descriptor.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, "vibrate.swc")))) {
            zip.putNextEntry(new ZipEntry("catalog.xml"));
            zip.write("<swc/>".getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("library.swf"));
            zip.write(SWF);
        }
        // Each file first gets the single text x, and write creates the android, ios and default
        // folders on the way; the next two lines then overwrite two of them with the SWF bytes.
        for (String f : new String[] { "android/library.swf", "android/libVibrate.so", "ios/library.swf", "ios/libVibrate.a",
                                       "default/library.swf", "app.swf" })
            write(f, "x");
        Files.write(new File(dir, "default/library.swf").toPath(), SWF);
        Files.write(new File(dir, "app.swf").toPath(), SWF);
    }

    @Test
    public void packagePrepareAndSign() throws Exception
    {
        run(0, "", concat(new String[] { "-package" }, SIGN, new String[] { "-target", "ane", "vibrate.ane" }, INPUT));
        List<String> signed = entries("vibrate.ane");
        // The first four entries must come in this order, with mimetype first.
        assertEquals("[mimetype, META-INF/ANE/extension.xml, library.swf, catalog.xml]", signed.subList(0, 4).toString());
        // Each platform folder's files land under META-INF/ANE/<platform>/, and iPhone-ARM also
        // gets the platform.xml given by -platformoptions.
        for (String f : new String[] { "META-INF/ANE/Android-ARM/libVibrate.so", "META-INF/ANE/Android-ARM/library.swf",
                                       "META-INF/ANE/iPhone-ARM/platform.xml", "META-INF/ANE/iPhone-ARM/libVibrate.a",
                                       "META-INF/ANE/default/library.swf" })
            assertTrue(f, signed.contains(f));
        assertEquals("META-INF/signatures.xml", signed.get(signed.size() - 1));
        try (ZipFile zip = new ZipFile(new File(dir, "vibrate.ane"))) {
            // The mimetype entry must be stored uncompressed, and its text must equal
            // ADT.MIMETYPE_ANE.
            assertEquals(ZipEntry.STORED, zip.getEntry("mimetype").getMethod());
            assertEquals(ADT.MIMETYPE_ANE, new String(zip.getInputStream(zip.getEntry("mimetype")).readAllBytes(), StandardCharsets.UTF_8));
        }

        // Runs the same inputs with -prepare and no signing options, so the list must match the
        // signed one without its final signatures.xml.
        run(0, "", concat(new String[] { "-prepare", "unsigned.ane" }, INPUT));
        List<String> unsigned = entries("unsigned.ane");
        assertEquals(signed.subList(0, signed.size() - 1), unsigned);

        // Signing the prepared file must give exactly the entries of the directly packaged one,
        // and entries checks the new signature too.
        run(0, "", concat(new String[] { "-sign" }, SIGN, new String[] { "-target", "ane", "unsigned.ane", "signed.ane" }));
        assertEquals(signed, entries("signed.ane"));
    }

    @Test
    public void extdir() throws Exception
    {
        new File(dir, "ext").mkdir();
        // The ANE is built unsigned straight into ext, the folder later passed to -extdir.
        run(0, "", concat(new String[] { "-package", "-target", "ane", "ext/vibrate.ane" }, INPUT));
        // The descriptor's extensionID must equal the id in extension.xml for -extdir to match the
        // ANE.
        app("com.example.Vibrate");
        run(0, "", concat(new String[] { "-package" }, SIGN, new String[] { "-target", "airn", "app.airn", "app.xml", "app.swf", "-extdir", "ext" }));
        List<String> names = entries("app.airn");
        String ext = "META-INF/AIR/extensions/com.example.Vibrate/";
        for (String f : new String[] { "META-INF/ANE/extension.xml", "library.swf", "catalog.xml",
                                       "META-INF/ANE/Android-ARM/libVibrate.so", "META-INF/ANE/default/library.swf" })
            assertTrue(f, names.contains(ext + f));
        // The ANE's mimetype and signatures.xml are not copied into the application package; its
        // other entries are.
        assertFalse(names.contains(ext + "mimetype"));
        assertFalse(names.contains(ext + "META-INF/signatures.xml"));
    }

    @Test
    public void mistakes() throws Exception
    {
        // Each rejected ANE run targets x.ane, and the final assertion checks that none of them
        // left that file behind.
        String[] ane = { "-package", "-target", "ane", "x.ane" };
        run(2, "Unsupported platform: '-platform Linux-x86'. Must be one of Android-ARM, Android-x86, iPhone-ARM, iPhone-x86, "
            + "MacOS-x86, MacOS-x86-64, Windows-x86, Windows-x86-64, default", concat(ane, new String[] { "extension.xml", "-platform", "Linux-x86" }));
        run(2, "Duplicate option '-platform default'", concat(ane, new String[] { "extension.xml", "-platform", "default", "-platform", "default" }));
        run(2, "-swc parameter can only appear once", concat(ane, new String[] { "extension.xml", "-swc", "vibrate.swc", "-swc", "vibrate.swc" }));
        run(2, "Invalid extension descriptor: nope.xml", concat(ane, new String[] { "nope.xml" }));
        run(2, "nope.so does not exist", concat(ane, new String[] { "extension.xml", "-platform", "default", "nope.so" }));
        // noid.xml gets past option checking and fails only when its missing id is found.
        run(12, "missing required element id", concat(ane, new String[] { "noid.xml", "-swc", "vibrate.swc" }));
        new File(dir, "ext").mkdir();
        // The descriptor names an extension that no ANE in ext provides, and the output must name
        // that id.
        app("com.example.Missing");
        run(12, "com.example.Missing", concat(new String[] { "-package" }, SIGN, new String[] { "-target", "airn", "app.airn", "app.xml", "app.swf", "-extdir", "ext" }));
        // A plain text file at bad/x.ane gives -extdir a file that is not a zip.
        write("bad/x.ane", "not a zip");
        run(12, "bad/x.ane is not a valid ANE file", concat(new String[] { "-package" }, SIGN, new String[] { "-target", "airn", "app.airn", "app.xml", "app.swf", "-extdir", "bad" }));
        assertFalse(new File(dir, "x.ane").exists());
    }

    private void app(String extension) throws Exception
    {
        write("app.xml", "<application xmlns='http://ns.adobe.com/air/application/15.0'><id>app</id><filename>app</filename>"
              + "<versionNumber>1</versionNumber><initialWindow><content>app.swf</content></initialWindow>"
              + "<extensions><extensionID>" + extension + "</extensionID></extensions></application>");
    }

    private void run(int exit, String text, String... args) throws Exception
    {
        // A null stdin gives the process no input, and every assertion message carries the full
        // output for diagnosis.
        Adt r = Adt.run(dir, null, args);
        assertEquals(r.out, exit, r.exit);
        assertTrue(r.out, r.out.contains(text));
    }

    /** The entry names in order; a signature last must validate. */
    private List<String> entries(String name) throws Exception
    {
        // A package with signatures.xml must pass PackageTest.verify before its names are
        // returned.
        Map<String, byte[]> e = PackageTest.entries(new File(dir, name));
        if (e.containsKey("META-INF/signatures.xml"))
            assertTrue(PackageTest.verify(e));
        return new ArrayList<String>(e.keySet());
    }

    private void write(String path, String text) throws Exception
    {
        File f = new File(dir, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String[] concat(String[]... parts)
    {
        // Flattens the arrays in argument order, so concat(a, b) gives a's elements followed by
        // b's.
        List<String> all = new ArrayList<String>();
        for (String[] p : parts)
            Collections.addAll(all, p);
        return all.toArray(new String[0]);
    }
}
