/*
 * Packages a tiny signed app as an RPM, an EXE and a Windows captive bundle, pointing each
 * packager at the stub SDK's native tools through an anonymous subclass. make configures one
 * packager with the p12 key and chain, a runtime folder, the descriptor and app.swf, plus native
 * signing when asked; the test then reads each result with tar, ZipFile or openssl.
 */
package com.adobe.air.nai;

import static org.junit.Assert.*;

import com.adobe.air.MigrateIT;
import com.adobe.ucf.UCF;

import java.io.*;
import java.security.*;
import java.util.zip.ZipFile;

import org.junit.*;
import org.junit.rules.TemporaryFolder;

/** The RPM, EXE and Windows bundle packagers, which cannot run here, with the tool stand-in. */
public class NativePackagerTest
{
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    static final File SDK = new File("stubs/sdk").getAbsoluteFile();

    /** Packages the app signed with c.p12 (also the native signing options when sign) into output. */
    File make(NativePackager p, String output, String runtime, boolean sign) throws Exception
    {
        // c.p12, app.xml and app.swf must already be in the temporary root, which MigrateIT.keys
        // and app provide.
        File dir = tmp.getRoot();
        KeyStore store = KeyStore.getInstance("pkcs12");
        try (InputStream in = new FileInputStream(new File(dir, "c.p12"))) {
            store.load(in, "secret".toCharArray());
        }
        p.setOutput(new File(dir, output));
        p.setPrivateKey((PrivateKey) store.getKey("c", "secret".toCharArray()));
        p.setCertificateChain(store.getCertificateChain("c"));
        p.setRuntimeDir(new File(SDK, "runtimes/" + runtime));
        p.setApplicationDescriptor(new File(dir, "app.xml"));
        // app.swf is added relative to the root, so it lands at the package top, where the
        // ./app.swf and bundle checks look.
        p.addSourceFileOrDir(new File(dir, "app.swf"), dir);
        if (sign) {
            UCF.SigningOptions o = new UCF.SigningOptions();
            o.storeType = "pkcs12";
            o.keyStoreFile = new File(dir, "c.p12").getPath();
            o.storePass = "secret";
            p.setNativeSigningOptions(o);
        }
        p.createPackage();
        // A file for the RPM and EXE, a folder for the bundle.
        return new File(dir, output);
    }

    /** The tool signed file: file.p7s verifies over it. */
    static void assertSigned(File file) throws Exception
    {
        // Checks the detached DER signature against the file's bytes; -noverify skips the
        // certificate chain, so exit code 0 needs only a matching signature.
        assertEquals(0, new ProcessBuilder("openssl", "cms", "-verify", "-binary", "-inform", "DER", "-in", file + ".p7s", "-content",
                file.getPath(), "-noverify", "-out", "/dev/null").redirectErrorStream(true).start().waitFor());
    }

    @Test
    public void rpmExeAndWindowsBundle() throws Exception
    {
        File bin = new File(SDK, "lib/nai/bin");
        MigrateIT.keys(tmp.getRoot(), "c");
        MigrateIT.app(tmp.getRoot());

        File rpm = make(new RPMPackager() { public File getNAISDKBinDir() { return bin; } }, "hello.rpm", "air/linux", false);
        Process tar = new ProcessBuilder("tar", "tzf", rpm.getPath()).redirectErrorStream(true).start();
        String files = new String(tar.getInputStream().readAllBytes());
        assertTrue(files, tar.waitFor() == 0 && files.contains("./app.swf") && files.contains("./META-INF/signatures.xml"));

        File exe = make(new EXEPackager() { public File getNAISDKBinDir() { return bin; } }, "hello.exe", "air/win", true);
        try (ZipFile zip = new ZipFile(exe)) {
            // The EXE opens as a zip, whose signatures.xml must pass MigrateIT.validate.
            MigrateIT.validate(MigrateIT.entry(zip, "META-INF/signatures.xml"));
        }
        assertSigned(exe);

        File bundle = make(new WinBundlePackager()
        {
            public File getNAISDKBinDir() { return bin; }
            public File getNAISDKLibDir() { return new File(SDK, "lib/nai/lib"); }
        }, "Hello", "air-captive/win", true);
        assertTrue(new File(bundle, "app.swf").isFile() && new File(bundle, "META-INF/AIR/application.xml").isFile());
        assertTrue(new File(bundle, "Adobe AIR/Versions/1.0/Adobe AIR.dll").isFile());
        assertSigned(new File(bundle, "Hello.exe"));
    }
}
