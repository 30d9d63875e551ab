/*
 * Builds iOS packages by running the adt jar as a child process through Adt.exec, with "Mac OS X"
 * passed as the OS name, in a temporary folder holding a key store, a provisioning profile, a
 * descriptor, a small SWF and five icons. run keeps the exit code and stores the output, with
 * JAVA_TOOL_OPTIONS notices removed, in out, which each assertion reads. One test signs an
 * ipa-test package with a password typed at the prompt and checks the executable's code signature
 * byte by byte. The others build from an AIRI with a native extension, make an unsigned simulator
 * package, and check error exit codes and messages.
 */
package com.adobe.air.ipa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.adobe.air.Adt;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;

import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** IPA packages through the jar, as on a Mac: ipa-test, the simulator target, and the mistakes. */
public class IPAIT
{
    /**
     * It is joined into command lines that are split on single spaces, so it yields six arguments.
     */
    private static final String SIGN = "-storetype pkcs12 -keystore c.p12 -storepass secret";
    /** A SWF with one DoABC2 tag. */
    private static final byte[] SWF = { 'F', 'W', 'S', 14, 25, 0, 0, 0, 0, 0, 24, 1, 0, (byte) 0x88, 20, 1, 0, 0, 0, 0, 'A', 'B', 'C', 0, 0 };
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private File dir;
    private String out;

    @Before
    public void inputs() throws Exception
    {
        dir = tmp.getRoot();
        // keytool runs in dir with no input, creating c.p12 with alias k.
        run(null, "keytool", "-genkeypair", "-keyalg", "RSA", "-alias", "k", "-dname", "CN=T", "-storetype", "pkcs12", "-keystore", "c.p12", "-storepass", "secret");
        // The profile carries only an application identifier prefix inside a plist dict.
        write("test.mobileprovision", "<plist><dict>\n<key>ApplicationIdentifierPrefix</key>\n<array>\n<string>ABCDE12345</string>\n</array></dict></plist>");
        descriptor("<key>UIDeviceFamily</key><array><string>1</string><string>2</string></array>", "");
        Files.write(new File(dir, "app.swf").toPath(), SWF);
        new File(dir, "icons").mkdir();
        for (int size : new int[] { 29, 57, 72, 114, 512 })
            ImageIO.write(new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB), "png", new File(dir, "icons/i" + size + ".png"));
    }

    private void write(String name, String text) throws Exception
    {
        Files.writeString(new File(dir, name).toPath(), text);
    }

    /**
     * infoAdditions goes into the iPhone InfoAdditions CDATA; more goes inside initialWindow and,
     * when non-empty, also adds a forceCPURenderModeForDevices element.
     */
    private void descriptor(String infoAdditions, String more) throws Exception
    {
        StringBuilder icons = new StringBuilder();
        for (int size : new int[] { 29, 57, 72, 114, 512 })
            icons.append("<image" + size + "x" + size + ">icons/i" + size + ".png</image" + size + "x" + size + ">");
        write("app.xml", "<application xmlns=\"http://ns.adobe.com/air/application/15.0\"><id>com.example.hello</id><filename>Hello</filename>"
            + "<name>Hello</name><versionNumber>1.2.3</versionNumber><initialWindow><content>app.swf</content>" + more + "</initialWindow>"
            + "<supportedProfiles>mobileDevice</supportedProfiles><icon>" + icons + "</icon>"
            + "<iPhone><InfoAdditions><![CDATA[" + infoAdditions + "]]></InfoAdditions>" + (more.isEmpty() ? "" : "<forceCPURenderModeForDevices>iPad1,1</forceCPURenderModeForDevices>") + "</iPhone></application>");
    }

    private int run(String stdin, String... cmd) throws Exception
    {
        Adt r = Adt.exec(dir, "Mac OS X", stdin, Arrays.asList(cmd));
        // The JVM prints "Picked up JAVA_TOOL_OPTIONS" when that variable is set; removing those
        // lines lets the startsWith and endsWith checks see only the tool's own output.
        out = r.out.replaceAll("Picked up JAVA_TOOL_OPTIONS.*\n", "");
        return r.exit;
    }

    /** Runs the jar with the words of the line as arguments. */
    private int adt(String line) throws Exception
    {
        return adt(null, line);
    }

    private int adt(String stdin, String line) throws Exception
    {
        // The line is split on single spaces, so no argument, paths included, may contain a space.
        return run(stdin, ("java -jar " + new File("stubs/sdk/lib/adt.jar").getAbsolutePath() + " " + line).split(" "));
    }

    @Test
    public void ipaTestSignedWithThePasswordTypedAtThePrompt() throws Exception
    {
        // No -storepass is given, so the password comes from the "secret" line on standard input,
        // and the output starts with the prompt.
        int rc = adt("secret\n", "-package -target ipa-test -provisioning-profile test.mobileprovision -storetype pkcs12 -keystore c.p12 hello.ipa app.xml app.swf icons");
        assertEquals(out, 0, rc);
        assertTrue(out, out.startsWith("password: "));
        try (ZipFile ipa = new ZipFile(new File(dir, "hello.ipa"))) {
            String app = "Payload/Hello.app/";
            for (String name : new String[] { "Hello", "Info.plist", "_CodeSignature/CodeResources", "CodeResources", "embedded.mobileprovision",
                "ResourceRules.plist", "MainWindow.nib", "MainWindow-iPad.nib", "en.lproj/com.adobe.air.localizable.strings", "Icon.png",
                "Icon-Small.png", "Icon-Large.png", "Icon@2x.png", "iTunesArtwork", "icons/i57.png" })
                assertTrue(name, ipa.getEntry(app + name) != null);
            byte[] info = ipa.getInputStream(ipa.getEntry(app + "Info.plist")).readAllBytes();
            String plist = new String(info, StandardCharsets.UTF_8);
            assertTrue(plist, plist.contains("<key>CFBundleIdentifier</key>\n\t<string>com.example.hello</string>")
                && plist.contains("<key>CFBundleExecutable</key>\n\t<string>Hello</string>") && plist.contains("<string>1.2.3</string>")
                && plist.contains("<string>2</string>") && plist.contains("<string>Icon@2x.png</string>"));
            byte[] resources = ipa.getInputStream(ipa.getEntry(app + "_CodeSignature/CodeResources")).readAllBytes();
            String rules = new String(resources, StandardCharsets.UTF_8);
            // CodeResources must list Icon.png and an omit rule, and must not give Info.plist a
            // data hash.
            assertTrue(rules, rules.contains("<key>Icon.png</key>") && rules.contains("<key>omit</key>") && !rules.contains("<key>Info.plist</key>\n\t\t<data>"));
            assertTrue(new String(ipa.getInputStream(ipa.getEntry(app + "Icon.png")).readAllBytes(), StandardCharsets.ISO_8859_1).contains("Adobe AIR for iOS"));

            ByteBuffer exe = ByteBuffer.wrap(ipa.getInputStream(ipa.getEntry(app + "Hello")).readAllBytes());
            exe.order(ByteOrder.LITTLE_ENDIAN);
            // Load commands start right after the 28-byte 32-bit Mach-O header. Each has its type
            // at +0 and its size at +4, so the walk hops by size until it reaches the type 0x1d
            // command, whose +8 and +12 give the offset and length of the signature data.
            int cmd = 28;
            while (exe.getInt(cmd) != 0x1d)
                cmd += exe.getInt(cmd + 4);
            // A fresh wrap is big-endian, so unlike the header, the signature data is read
            // big-endian.
            ByteBuffer sb = ByteBuffer.wrap(exe.array(), exe.getInt(cmd + 8), exe.getInt(cmd + 12)).slice();
            assertEquals(0xfade0cc0, sb.getInt(0));
            byte[] cd = null, cms = null;
            // The count is at 8, and index entries from 12 are eight bytes each, type then offset,
            // with each blob's length at its offset + 4. Type 0 is taken as the code directory,
            // and type 0x10000 as the CMS data with its first 8 bytes skipped.
            for (int i = 0; i < sb.getInt(8); i++) {
                int at = sb.getInt(16 + 8 * i);
                byte[] blob = Arrays.copyOfRange(sb.array(), sb.arrayOffset() + at, sb.arrayOffset() + at + sb.getInt(at + 4));
                if (sb.getInt(12 + 8 * i) == 0)
                    cd = blob;
                if (sb.getInt(12 + 8 * i) == 0x10000)
                    cms = Arrays.copyOfRange(blob, 8, blob.length);
            }
            ByteBuffer c = ByteBuffer.wrap(cd);
            assertEquals(0xfade0c02, c.getInt(0));
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            // The int at 16 in the code directory is an offset, and 20-byte SHA-1 slots are
            // counted back from it: the slot just before must hold the hash of Info.plist, and the
            // third back, from offset - 60 to offset - 40, the hash of CodeResources.
            assertArrayEquals(sha1.digest(info), Arrays.copyOfRange(cd, c.getInt(16) - 20, c.getInt(16)));
            assertArrayEquals(sha1.digest(resources), Arrays.copyOfRange(cd, c.getInt(16) - 60, c.getInt(16) - 40));
            KeyStore ks = KeyStore.getInstance("pkcs12");
            ks.load(Files.newInputStream(new File(dir, "c.p12").toPath()), "secret".toCharArray());
            // The CMS data is a detached signature over the code directory bytes, and its first
            // signer must verify with certificate k from the key store.
            assertTrue(new CMSSignedData(new CMSProcessableByteArray(cd), cms).getSignerInfos().iterator().next()
                .verify(new JcaSimpleSignerInfoVerifierBuilder().build((X509Certificate) ks.getCertificate("k"))));
        }
    }

    @Test
    public void fromAnAIRIWithAnExtensionAndTheSampler() throws Exception
    {
        write("extension.xml", "<extension xmlns='http://ns.adobe.com/air/extension/15.0'><id>com.example.Vibrate</id><versionNumber>1</versionNumber>"
            + "<platforms><platform name='iPhone-ARM'><applicationDeployment><nativeLibrary>libVibrate.a</nativeLibrary>"
            + "<initializer>VibeInit</initializer><finalizer>VibeFini</finalizer></applicationDeployment></platform></platforms></extension>");
        write("platform.xml", "<platform xmlns='http://ns.adobe.com/air/extension/15.0'><linkerOptions><option>-lvibe</option></linkerOptions></platform>");
        new File(dir, "ext").mkdir();
        new File(dir, "ios").mkdir();
        write("ios/libVibrate.a", "vibrate library");
        Files.write(new File(dir, "ios/library.swf").toPath(), SWF);
        // Builds the extension from the native library in ios, with the linker option from
        // platform.xml.
        assertEquals(out, 0, adt("-package -target ane ext/vibrate.ane extension.xml -platform iPhone-ARM -platformoptions platform.xml -C ios ."));
        write("app.xml", Files.readString(new File(dir, "app.xml").toPath())
            .replace("</application>", "<extensions><extensionID>com.example.Vibrate</extensionID></extensions></application>"));
        // The descriptor now names the extension, and -prepare finds it through -extdir ext.
        assertEquals(out, 0, adt("-prepare app.airi app.xml app.swf icons -extdir ext"));
        assertEquals(out, 0, adt("-package -Xverbose 1 -target ipa-test -sampler -provisioning-profile test.mobileprovision " + SIGN + " x.ipa app.airi"));
        // The verbose output must show -lvibe from the platform options, and the library followed
        // by the initializer and finalizer exported with an underscore prefix.
        assertTrue(out, out.contains("-lvibe ") && out.contains("libVibrate.a -exported_symbol _VibeInit -exported_symbol _VibeFini"));
        try (ZipFile ipa = new ZipFile(new File(dir, "x.ipa"))) {
            String exe = new String(ipa.getInputStream(ipa.getEntry("Payload/Hello.app/Hello")).readAllBytes(), StandardCharsets.ISO_8859_1);
            // The executable's bytes must contain the -sampler options line and the library's
            // text.
            assertTrue(exe, exe.contains("# options: -sampler\n") && exe.contains("vibrate library"));
        }
    }

    @Test
    public void simulatorPackageIsUnsigned() throws Exception
    {
        // Creates an iPhoneSimulator.sdk folder and an empty libgcc.a in a Developer tree; only
        // the SDK path is passed, with -platformsdk.
        File sdk = tmp.newFolder("Developer", "SDKs", "iPhoneSimulator.sdk");
        new File(tmp.newFolder("Developer", "usr", "llvm-gcc-4.2", "lib", "gcc", "i686-apple-darwin10", "4.2.1"), "libgcc.a").createNewFile();
        int rc = adt("-package -target ipa-debug-interpreter-simulator " + SIGN + " sim.ipa app.xml -platformsdk " + sdk + " app.swf icons");
        assertEquals(out, 0, rc);
        try (ZipFile ipa = new ZipFile(new File(dir, "sim.ipa"))) {
            // There is no CodeResources even though signing options were given, app.swf is kept as
            // a file, and the little-endian int at offset 4 of the executable must be 7.
            assertNull(ipa.getEntry("Payload/Hello.app/_CodeSignature/CodeResources"));
            assertTrue(ipa.getEntry("Payload/Hello.app/app.swf") != null);
            ByteBuffer exe = ByteBuffer.wrap(ipa.getInputStream(ipa.getEntry("Payload/Hello.app/Hello")).readAllBytes()).order(ByteOrder.LITTLE_ENDIAN);
            assertEquals(7, exe.getInt(4));
        }
    }

    @Test
    public void mistakes() throws Exception
    {
        // A missing provisioning profile gives exit code 12; the next four runs check only how
        // their output starts or what it contains.
        assertEquals(12, adt("-package -target ipa-test " + SIGN + " a.ipa app.xml app.swf icons"));
        assertTrue(out, out.contains("Mobile provisioning profile not specified."));
        adt("-package -target ipa-test a.ipa app.xml app.swf");
        assertTrue(out, out.startsWith("Signing options required to package IPA"));
        adt("-package -target ipa-test-interpreter -useLegacyAOT yes " + SIGN + " a.ipa app.xml app.swf");
        assertTrue(out, out.startsWith("Option -useLegacyAOT can not be used with interpreter targets"));
        adt("-package -target apk -sampler " + SIGN + " a.apk app.xml app.swf");
        assertTrue(out, out.startsWith("Option -sampler can be only used with IPA targets"));
        adt("-package -target ipa-debug-interpreter-simulator " + SIGN + " a.ipa app.xml app.swf icons");
        assertTrue(out, out.contains("Use -platformsdk option to specify iPhone Simulator SDK."));
        String ipaTest = "-package -target ipa-test -provisioning-profile test.mobileprovision " + SIGN + " a.ipa app.xml app.swf icons";
        // a child JVM that cannot start (no java on PATH; heap flags given, so no relaunch) fails the build
        String java = System.getProperty("java.home") + "/bin/java -Xms32m -Xmx1024m -jar " + Adt.JAR + " ";
        // env runs java by its full path with an empty folder as PATH, so any child started as
        // plain "java" cannot be found.
        assertEquals(12, run(null, ("env PATH=" + tmp.newFolder("empty") + " " + java + ipaTest).split(" ")));
        assertTrue(out, out.contains("Cannot run program \"java\"") && out.endsWith("Compilation failed...\n"));
        descriptor("<key>UIDeviceFamily</key><array><string>3</string></array>", "");
        // A UIDeviceFamily of 3 gives error 105 naming the key, and a direct renderMode with
        // CPU-forced devices gives error 119.
        assertEquals(12, adt(ipaTest));
        assertTrue(out, out.contains("error 105") && out.contains("UIDeviceFamily"));
        descriptor("", "<renderMode>direct</renderMode>");
        assertEquals(12, adt(ipaTest));
        assertTrue(out, out.contains("error 119"));
    }
}
