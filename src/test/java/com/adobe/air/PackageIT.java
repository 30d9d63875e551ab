/*
 * Drives the packaging command end to end through Adt.run, in a temporary folder that each test
 * starts with a key store, a descriptor, a small SWF, a 48-pixel icon and an executable script.
 * adt expands the "S" argument into the signing options and asserts the exit code. check opens the
 * result with PackageTest.entries, compares entry order and mimetype, and validates the signature
 * whenever signatures.xml is present. The tests prepare an AIRI and turn it into AIR and AIRN
 * packages, package straight from files, time stamp against a local server run as a child process,
 * and check expected failures.
 */
package com.adobe.air;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.*;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

import javax.imageio.ImageIO;

import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.tsp.TimeStampToken;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** -prepare, -sign and -package for air and airn through the jar, with time stamps from the stand-in server. */
public class PackageIT
{
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private File dir;
    private static final String APP_XML = "META-INF/AIR/application.xml", HASH = "META-INF/AIR/hash", SIG = "META-INF/signatures.xml";
    /**
     * AIR is AIRI with a sixth slot, which copyOf fills with null and the static block then sets
     * to the signature, so a signed package lists the same five entries followed by
     * signatures.xml.
     */
    private static final String[] AIRI = { "mimetype", APP_XML, HASH, "app.swf", "icons/i48.png" }, AIR = Arrays.copyOf(AIRI, 6);
    static { AIR[5] = SIG; }

    @Before
    public void app() throws Exception
    {
        dir = tmp.getRoot();
        // The key store must exist before any "S" run, since the signing options name c.p12 with
        // password secret.
        PackageTest.keyStore(dir);
        // The descriptor names app.swf as content and icons/i48.png as its 48-pixel image, and
        // both are written below, so packaging that includes them finds every referenced file.
        write("app.xml", "<application xmlns=\"http://ns.adobe.com/air/application/15.0\"><id>com.example.App</id>"
              + "<filename>App</filename><name>App</name><versionNumber>1.0.0</versionNumber>"
              + "<initialWindow><content>app.swf</content></initialWindow><icon><image48x48>icons/i48.png</image48x48></icon></application>");
        Files.write(new File(dir, "app.swf").toPath(), new byte[] { 'F', 'W', 'S', 10, 8, 0, 0, 0 });
        new File(dir, "icons").mkdir();
        ImageIO.write(new BufferedImage(48, 48, BufferedImage.TYPE_INT_ARGB), "png", new File(dir, "icons/i48.png"));
        // The script is marked executable so that packageFromFilesAndAIRN can check that its entry
        // keeps mode 0755.
        write("res/bin/run.sh", "#!/bin/sh\n").setExecutable(true);
    }

    /**
     * Parent folders are created first, so nested paths such as res/bin/run.sh work, and returning
     * the File lets callers chain setExecutable.
     */
    private File write(String path, String text) throws Exception
    {
        File f = new File(dir, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes("UTF-8"));
        return f;
    }

    /** Runs adt with "S" replaced by the signing options; expects the given exit code. */
    private Adt adt(int exit, String... args) throws Exception
    {
        List<String> list = new ArrayList<String>();
        for (String a : args) {
            // Each "S" becomes eight words ending in "-tsa none", whereas the timestamp test
            // spells the options out so that it can pass a server URL instead.
            list.addAll(a.equals("S") ? Arrays.asList("-storetype", "pkcs12", "-keystore", "c.p12", "-storepass", "secret", "-tsa", "none") : Arrays.asList(a));
        }
        Adt r = Adt.run(dir, null, list.toArray(new String[0]));
        // r.out is the assertion message, so a wrong exit code shows the tool's own output.
        assertEquals(r.out, exit, r.exit);
        return r;
    }

    /** Checks entry names in order and the mimetype; for a signature last, that it validates. */
    private Map<String, byte[]> check(String file, String mimetype, String... names) throws Exception
    {
        Map<String, byte[]> e = PackageTest.entries(new File(dir, file));
        // Entries come back in zip order, so this compares the exact order, not just the set of
        // names.
        assertEquals(Arrays.asList(names), new ArrayList<String>(e.keySet()));
        assertEquals(mimetype, new String(e.get("mimetype")));
        // An AIRI has no signatures.xml, so it is only checked for names and mimetype.
        if (e.containsKey(SIG))
            assertTrue(PackageTest.verify(e));
        return e;
    }

    @Test
    public void prepareSignAndPackageAnAIRI() throws Exception
    {
        adt(0, "-prepare", "app.airi", "app.xml", "app.swf", "icons/i48.png");
        Map<String, byte[]> e = check("app.airi", ADT.MIMETYPE_AIRI, AIRI);
        StringBuilder hex = new StringBuilder();
        // The hash entry must hold the lowercase hex SHA-256 of app.xml as written, two digits per
        // byte from %02x.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(new File(dir, "app.xml").toPath())))
            hex.append(String.format("%02x", b));
        assertEquals(hex.toString(), new String(e.get(HASH)));
        try (ZipFile zip = new ZipFile(new File(dir, "app.airi"))) {
            // The mimetype entry must be stored uncompressed.
            assertEquals(ZipEntry.STORED, zip.getEntry("mimetype").getMethod());
        }
        // The same AIRI is turned three ways: signed to AIR, packaged from the AIRI, and signed
        // for the airn target; all three yield the same six entries and differ only in mimetype.
        adt(0, "-sign", "S", "app.airi", "app.air");
        check("app.air", ADT.MIMETYPE_AIR, AIR);
        adt(0, "-package", "S", "p.air", "app.airi");
        check("p.air", ADT.MIMETYPE_AIR, AIR);
        adt(0, "-sign", "S", "-target", "airn", "app.airi", "app.airn");
        check("app.airn", ADT.MIMETYPE_AIRN, AIR);
    }

    @Test
    public void packageFromFilesAndAIRN() throws Exception
    {
        write("notes.txt", "n");
        // -e puts notes.txt at doc/notes.txt, -C res . adds the contents of res without the res
        // prefix, and -Xdebug adds META-INF/AIR/debug.
        adt(0, "-package", "-Xdebug", "S", "app.air", "app.xml", "app.swf", "icons", "-e", "notes.txt", "doc/notes.txt", "-C", "res", ".");
        // The content entries follow the descriptor and hash sorted by path, whatever order they
        // were given in, then come the debug entry and the signature.
        String[] names = { "mimetype", APP_XML, HASH, "app.swf", "bin/run.sh", "doc/notes.txt", "icons/i48.png", "META-INF/AIR/debug", SIG };
        check("app.air", ADT.MIMETYPE_AIR, names);
        adt(0, "-package", "S", "-target", "airn", "app.airn", "app.xml", "app.swf", "icons");
        check("app.airn", ADT.MIMETYPE_AIRN, AIR);
        // from the AIR: its signature and modes are kept
        adt(0, "-package", "-target", "airn", "copy.airn", "app.air");
        check("copy.airn", ADT.MIMETYPE_AIRN, names);
        try (ZipFile zip = new ZipFile(new File(dir, "copy.airn"))) {
            CentralDirectoryReader cdr = new CentralDirectoryReader(zip);
            // advanceHeader steps through central directory headers by name, so each of the first
            // five entries is passed in turn to reach bin/run.sh.
            for (String n : Arrays.copyOf(names, 5))
                cdr.advanceHeader(n);
            // 0100755 is the regular-file type bit with rwxr-xr-x, carried from the executable
            // script.
            assertEquals(0100755, cdr.getPermissions());
            cdr.close();
        }
    }

    @Test
    public void timestamp() throws Exception
    {
        int port;
        // Port 0 lets the system pick a free port; the socket is closed again so that the server
        // can bind it.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        String url = "http://127.0.0.1:" + port;
        // Runs the server's source file with the jar on the class path; the first output line is
        // awaited below, so adt only runs once the server reports it is listening.
        Process server = new ProcessBuilder("java", "-cp", Adt.JAR, new File("stubs/tsa/TimestampServer.java").getAbsolutePath(), "" + port)
                .redirectErrorStream(true).start();
        try {
            assertTrue(new BufferedReader(new InputStreamReader(server.getInputStream())).readLine().startsWith("listening"));
            adt(0, "-package", "-storetype", "pkcs12", "-keystore", "c.p12", "-storepass", "secret", "-tsa", url, "app.air", "app.xml", "app.swf", "icons");
        } finally {
            // Stopping and waiting in finally removes the server even when packaging fails, and
            // ensures it is gone before the second run below.
            server.destroy();
            server.waitFor();
        }
        // Removing the "&#13;" entities leaves the base64 text of both values decodable.
        String xml = new String(check("app.air", ADT.MIMETYPE_AIR, AIR).get(SIG)).replace("&#13;", "");
        // Group 1 is the package signature value and group 2 the encapsulated time stamp token;
        // DOTALL lets .* cross the lines between them.
        Matcher m = Pattern.compile("<SignatureValue Id=\"PackageSignatureValue\">(.*?)<.*<xades:EncapsulatedTimeStamp>(.*?)<", Pattern.DOTALL).matcher(xml);
        assertTrue(xml, m.find());
        TimeStampToken tst = new TimeStampToken(new CMSSignedData(Base64.getMimeDecoder().decode(m.group(2))));
        // The token's message imprint must equal the SHA-256 of the decoded signature value, which
        // shows the time stamp covers that signature.
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(Base64.getMimeDecoder().decode(m.group(1))),
                          tst.getTimeStampInfo().getMessageImprintDigest());
        // With the server stopped, the same URL cannot be reached, so the run must exit with 10
        // and name the URL in its output.
        Adt r = adt(10, "-package", "-storetype", "pkcs12", "-keystore", "c.p12", "-storepass", "secret", "-tsa", url, "x.air", "app.xml", "app.swf", "icons");
        assertTrue(r.out, r.out.contains(url));
    }

    @Test
    public void mistakes() throws Exception
    {
        // bad.xml lacks id, name, version and content; one failure case packages with it.
        write("bad.xml", "<application xmlns=\"http://ns.adobe.com/air/application/15.0\"><filename>A</filename></application>");
        // The app.air signed here is the input for the "Found an AIR file" and the wrong-mimetype
        // -sign cases.
        adt(0, "-prepare", "app.airi", "app.xml", "app.swf", "icons");
        adt(0, "-sign", "S", "app.airi", "app.air");
        // A past start date with 30 days of validity gives a certificate that has already expired,
        // which the first case expects to be reported as NotAfter.
        Adt.tool(dir, "keytool", "-genkeypair", "-keyalg", "RSA", "-alias", "k", "-dname", "CN=Old", "-startdate", "2020/01/01", "-validity", "30",
                 "-storetype", "pkcs12", "-keystore", "old.p12", "-storepass", "secret");
        // Each row holds the expected exit code, then text the output must contain (an empty
        // string matches any output), then the arguments.
        Object[][] cases = {
            { 8, "NotAfter", "-package", "-storetype", "pkcs12", "-keystore", "old.p12", "-storepass", "secret", "-tsa", "none", "a.air", "app.xml", "app.swf", "icons" },
            { 2, "does not exist", "-package", "S", "a.air", "app.xml", "app.swf", "none.swf" },
            { 12, "", "-package", "S", "a.air", "app.xml", "icons" },
            { 2, "Signing options required", "-package", "a.air", "app.xml", "app.swf" },
            { 2, "Found an AIR file as input", "-package", "S", "a.air", "app.air" },
            { 12, "", "-package", "S", "a.air", "bad.xml", "app.swf" },
            { 6, "output directory is not writable", "-prepare", "none/a.airi", "app.xml", "app.swf" },
            { 12, "malformed: wrong mimetype", "-sign", "S", "app.air", "a.air" },
        };
        for (Object[] c : cases) {
            // copyOfRange with String[].class turns the Object row into the String array that adt
            // takes.
            String[] args = Arrays.copyOfRange(c, 2, c.length, String[].class);
            Adt r = adt((Integer) c[0], args);
            assertTrue(r.out, r.out.contains((String) c[1]));
            // Whatever the failure, a.air must not exist afterward.
            assertTrue(!new File(dir, "a.air").exists());
        }
    }
}
