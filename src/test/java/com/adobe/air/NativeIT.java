package com.adobe.air;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** -target native and -target bundle through the jar: here (DEB) and as on a Mac. */
public class NativeIT
{
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    static final String[] SIGN = { "-storetype", "pkcs12", "-keystore", "c.p12", "-storepass", "secret", "-tsa", "none" };

    static String[] signed(String... args)
    {
        return cat(SIGN, args);
    }

    static String[] cat(String[] a, String[] b)
    {
        List<String> all = new ArrayList<String>(List.of(a));
        all.addAll(List.of(b));
        return all.toArray(new String[0]);
    }

    /** Runs adt -package args, as on a Mac when mac is set. */
    static Adt pkg(File dir, boolean mac, String... args) throws Exception
    {
        List<String> cmd = new ArrayList<String>(List.of("java", "-jar", Adt.JAR, "-package"));
        cmd.addAll(List.of(args));
        ProcessBuilder pb = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true);
        if (mac)
            pb.environment().put("JAVA_TOOL_OPTIONS", "\"-Dos.name=Mac OS X\"");
        else
            pb.environment().remove("JAVA_TOOL_OPTIONS");
        Process p = pb.start();
        Adt r = new Adt();
        r.out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        r.exit = p.waitFor();
        return r;
    }

    static String run(File dir, String... cmd) throws Exception
    {
        Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(out, 0, p.waitFor());
        return out;
    }

    File setUp() throws Exception
    {
        File dir = tmp.getRoot();
        MigrateIT.keys(dir, "c");
        MigrateIT.app(dir);
        return dir;
    }

    @Test
    public void deb() throws Exception
    {
        File dir = setUp();
        Adt r = pkg(dir, false, signed("-target", "native", "hello", "app.xml", "app.swf"));
        assertEquals(r.out, 0, r.exit);
        String info = run(dir, "dpkg-deb", "-I", "hello.deb");
        assertTrue(info, info.contains("Package: com.example.hello") && info.contains("Version: 1.2.3") && info.contains("Hello World"));
        String files = run(dir, "dpkg-deb", "-c", "hello.deb");
        assertTrue(files, files.contains("./opt/Hello/app.swf") && files.contains("./opt/Hello/META-INF/AIR/application.xml")
                          && files.contains("./opt/Hello/META-INF/signatures.xml"));
    }

    @Test
    public void macBundleAndDmg() throws Exception
    {
        File dir = setUp();
        Adt r = pkg(dir, true, signed("-target", "bundle", "Hello", "app.xml", "app.swf"));
        assertEquals(r.out, 0, r.exit);
        File contents = new File(dir, "Hello.app/Contents");
        assertTrue(new File(contents, "MacOS/Hello").canExecute());
        assertTrue(new File(contents, "Frameworks/Adobe AIR.framework/Adobe AIR").isFile());
        assertTrue(new File(contents, "Resources/app.swf").isFile() && new File(contents, "Resources/META-INF/AIR/hash").isFile());
        MigrateIT.validate(Files.readAllBytes(new File(contents, "Resources/META-INF/signatures.xml").toPath()));
        String plist = Files.readString(new File(contents, "Info.plist").toPath());
        assertTrue(plist, plist.contains("<key>CFBundleExecutable</key>\n\t<string>Hello</string>"));

        MigrateIT.keys(dir, "old");
        new File(dir, "ext").mkdir();
        r = pkg(dir, true, signed("-migrate", "-storetype", "pkcs12", "-keystore", "old.p12", "-storepass", "secret", "-tsa", "none",
                "-target", "native", "hello", "app.xml", "app.swf", "-extdir", "ext"));
        assertEquals(r.out, 0, r.exit);
        try (ZipFile dmg = new ZipFile(new File(dir, "hello.dmg"))) {
            Map<String, ?> signers = MigrateIT.validate(MigrateIT.entry(dmg, "META-INF/signatures.xml"));
            assertEquals(signers.keySet().toString(), 2, signers.size());
            assertTrue(dmg.getEntry("app.swf") != null);
        }
    }

    @Test
    public void mistakes() throws Exception
    {
        File dir = setUp();
        new File(dir, "ext").mkdir();
        String[] migrate = { "-migrate", "-storetype", "pkcs12", "-keystore", "c.p12", "-storepass", "secret", "-target", "native", "x",
                             "app.xml", "app.swf" };
        String[] extdir = { "-extdir", "ext" };
        Object[][] cases = {
            { false, 2, "Migration certificate can only be applied to desktop native installers with native extensions.  Target: native",
              signed(migrate) },
            { true, 2, "Migration certificate can only be applied", signed(migrate) },
            { false, 2, "Migration certificate can only be applied", cat(signed(migrate), extdir) },
            { false, 17, "naip failed with exit code 3: naip: runtime folder not found: ",
              cat(new String[] { "-Xruntime", "none" }, signed("-target", "native", "x", "app.xml", "app.swf")) },
            { false, 2, "-target bundle is not supported on this platform", signed("-target", "bundle", "x", "app.xml", "app.swf") },
            { true, 2, "Native signing not supported on mac", signed(cat(new String[] { "-target", "native" }, SIGN)) },
        };
        for (Object[] c : cases) {
            Adt r = pkg(dir, (Boolean) c[0], (String[]) c[3]);
            assertEquals(r.out, c[1], r.exit);
            assertTrue(r.out, r.out.contains((String) c[2]));
        }
        assertEquals(List.of("app.swf", "app.xml", "c.p12", "ext"), List.of(dir.list()).stream().sorted().toList());
    }
}
