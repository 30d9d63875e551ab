/*
 * Builds native installers from the jar: a Debian package on the host, and, with a Mac os name, an
 * application bundle and then a DMG carrying a migration signature. Each test starts from setUp,
 * which makes the c keystore, the app files and an empty ext folder in the temporary folder. pkg
 * places the shared SIGN options after any leading options and before the rest. The results are
 * checked with dpkg-deb, with the bundle's file tree, and with MigrateIT.validate on the
 * signatures. The last test checks refused combinations and that none of them leaves a file
 * behind.
 */
package com.adobe.air;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.*;
import java.util.zip.ZipFile;

import org.junit.*;
import org.junit.rules.TemporaryFolder;

/** -target native and -target bundle through the jar: here (DEB) and as on a Mac. */
public class NativeIT
{
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * These are the signing options for the c keystore made in setUp, and every pkg call inserts
     * them.
     */
    static final List<String> SIGN = List.of("-storetype", "pkcs12", "-keystore", "c.p12", "-storepass", "secret", "-tsa", "none");

    /** Runs cmd in dir (as on a Mac when mac is set) and returns exit code and output. */
    static Adt run(File dir, boolean mac, List<String> cmd) throws Exception
    {
        // When mac is set, Mac OS X is passed as the os name to Adt.exec; otherwise null is
        // passed.
        return Adt.exec(dir, mac ? "Mac OS X" : null, null, cmd);
    }

    /** adt -package [before] SIGN args. */
    static Adt pkg(File dir, boolean mac, List<String> before, String... args) throws Exception
    {
        // before holds options that must come ahead of the signing options, such as -Xruntime, and
        // args follow the signing options.
        List<String> cmd = new ArrayList<String>(List.of("java", "-jar", Adt.JAR, "-package"));
        cmd.addAll(before);
        cmd.addAll(SIGN);
        cmd.addAll(List.of(args));
        return run(dir, mac, cmd);
    }

    File setUp() throws Exception
    {
        MigrateIT.keys(tmp.getRoot(), "c");
        MigrateIT.app(tmp.getRoot());
        // ext exists but stays empty; the migrate cases pass it as -extdir.
        new File(tmp.getRoot(), "ext").mkdir();
        return tmp.getRoot();
    }

    @Test
    public void deb() throws Exception
    {
        File dir = setUp();
        Adt r = pkg(dir, false, List.of(), "-target", "native", "hello", "app.xml", "app.swf");
        assertEquals(r.out, 0, r.exit);
        String info = run(dir, false, List.of("dpkg-deb", "-I", "hello.deb")).out;
        // The package name is the application id in lower case, and the version and display name
        // come from the descriptor.
        assertTrue(info, info.contains("Package: com.example.hello") && info.contains("Version: 1.2.3") && info.contains("Hello World"));
        String files = run(dir, false, List.of("dpkg-deb", "-c", "hello.deb")).out;
        // The application files, signatures.xml included, are installed under /opt/ followed by
        // the descriptor's filename.
        assertTrue(files, files.contains("./opt/Hello/app.swf") && files.contains("./opt/Hello/META-INF/signatures.xml"));
    }

    @Test
    public void macBundleAndDmg() throws Exception
    {
        File dir = setUp();
        Adt r = pkg(dir, true, List.of(), "-target", "bundle", "Hello", "app.xml", "app.swf");
        assertEquals(r.out, 0, r.exit);
        File contents = new File(dir, "Hello.app/Contents");
        // The launcher must be executable, and the runtime framework folder must be present.
        assertTrue(new File(contents, "MacOS/Hello").canExecute() && new File(contents, "Frameworks/Adobe AIR.framework").isDirectory());
        assertTrue(new File(contents, "Resources/app.swf").isFile() && new File(contents, "Resources/META-INF/AIR/hash").isFile());
        // validate fails the test if any signature in the bundle does not check out.
        MigrateIT.validate(Files.readAllBytes(new File(contents, "Resources/META-INF/signatures.xml").toPath()));
        assertTrue(Files.readString(new File(contents, "Info.plist").toPath()).contains("<key>CFBundleExecutable</key>\n\t<string>Hello</string>"));

        MigrateIT.keys(dir, "old");
        // The second set of signing options, after -migrate, names the old key. The DMG is then
        // opened as a zip to read its signatures.
        r = pkg(dir, true, List.of(), "-migrate", "-storetype", "pkcs12", "-keystore", "old.p12", "-storepass", "secret", "-tsa", "none",
                "-target", "native", "hello", "app.xml", "app.swf", "-extdir", "ext");
        assertEquals(r.out, 0, r.exit);
        try (ZipFile dmg = new ZipFile(new File(dir, "hello.dmg"))) {
            assertEquals(Map.of("PackageSignature", "CN=c", "MigrationSignature", "CN=old"),
                         MigrateIT.validate(MigrateIT.entry(dmg, "META-INF/signatures.xml")));
        }
    }

    @Test
    public void mistakes() throws Exception
    {
        File dir = setUp();
        String[] migrate = { "-migrate", "-storetype", "pkcs12", "-keystore", "c.p12", "-storepass", "secret", "-target", "native",
                             "x", "app.xml", "app.swf", "-extdir", "ext" };
        // This is the exact message, including the double space and the target name.
        String only = "Migration certificate can only be applied to desktop native installers with native extensions.  Target: native";
        // Each row holds the Mac flag, the exit code, an expected part of the message, the options
        // before SIGN, and the rest of the arguments. Arrays.copyOf(migrate, 12) drops -extdir
        // ext, so on the Mac the migration has no extensions, while off the Mac the migration is
        // refused even with them.
        Object[][] cases = {
            { true, 2, only, List.of(), Arrays.copyOf(migrate, 12) },
            { false, 2, only, List.of(), migrate },
            { false, 17, "naip failed with exit code 3: naip: runtime folder not found: ", List.of("-Xruntime", "none"),
              new String[] { "-target", "native", "x", "app.xml", "app.swf" } },
            { false, 2, "-target bundle is not supported on this platform", List.of(), new String[] { "-target", "bundle", "x" } },
            { true, 2, "Native signing not supported on mac", List.of(), new String[] { "-target", "native", "-storetype", "pkcs12" } },
        };
        for (Object[] c : cases) {
            // The cast from Object to List<String> is unchecked, hence the suppression on this
            // declaration.
            @SuppressWarnings("unchecked")
            Adt r = pkg(dir, (Boolean) c[0], (List<String>) c[3], (String[]) c[4]);
            assertEquals(r.out, c[1], r.exit);
            assertTrue(r.out, r.out.contains((String) c[2]));
        }
        // Only the files from setUp may remain, so no refused case leaves an output behind.
        assertEquals(Set.of("app.swf", "app.xml", "c.p12", "ext"), Set.of(dir.list()));
    }
}
