/*
 * Packages a small desktop application signed with one key, runs -migrate with a second key, and
 * checks that the output matches the input in every entry except META-INF/signatures.xml. That
 * file must hold two signatures that both check out with the JDK's XML signature API. One is the
 * package signature by the new key; the other is a migration signature by the old key that points
 * at the package signature's value. NativeIT reuses the static helpers that make keystores, write
 * the application files, validate signatures and read zip entries. A second test checks the exit
 * code and message for an expired key, an unsigned package and a missing file.
 */
package com.adobe.air;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.cert.*;
import java.util.*;
import java.util.zip.*;

import javax.xml.crypto.KeySelector;
import javax.xml.crypto.dsig.*;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.*;

/** -migrate through the jar. */
public class MigrateIT
{
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** Makes name.p12 (password secret, alias name) with keytool. */
    public static void keys(File dir, String name, String... extra) throws Exception
    {
        // Extra keytool options are appended after these defaults, so callers can set dates or
        // validity without repeating the store settings.
        List<String> cmd = new ArrayList<String>(List.of("keytool", "-genkeypair", "-keyalg", "RSA", "-storetype", "pkcs12",
                "-keystore", name + ".p12", "-storepass", "secret", "-alias", name, "-dname", "CN=" + name));
        Collections.addAll(cmd, extra);
        Adt.tool(dir, cmd.toArray(new String[0]));
    }

    /** Writes app.xml (extendedDesktop) and app.swf. */
    public static void app(File dir) throws Exception
    {
        Files.writeString(new File(dir, "app.xml").toPath(), "<application xmlns=\"http://ns.adobe.com/air/application/15.0\">"
                + "<id>com.example.Hello</id><filename>Hello</filename><name>Hello World</name><versionNumber>1.2.3</versionNumber>"
                + "<initialWindow><content>app.swf</content></initialWindow>"
                + "<supportedProfiles>extendedDesktop desktop</supportedProfiles></application>");
        // The descriptor's content names app.swf, so both files are passed to every packaging
        // call.
        Files.write(new File(dir, "app.swf").toPath(), new byte[] { 'F', 'W', 'S', 13, 8, 0, 0, 0 });
    }

    /** Validates each signature of a signatures.xml with the JDK; returns signer names by signature Id. */
    public static Map<String, String> validate(byte[] xml) throws Exception
    {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        // Namespace awareness is needed for the NS lookups below and for unmarshalling the
        // signatures.
        f.setNamespaceAware(true);
        Document doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
        Map<String, String> signers = new HashMap<String, String>();
        // all lists every element in the document once, and each validation uses it to register
        // the Id attributes.
        NodeList sigs = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature"), all = doc.getElementsByTagName("*");
        for (int i = 0; i < sigs.getLength(); i++) {
            Element sig = (Element) sigs.item(i);
            // Only the first certificate inside each signature is used. The MIME decoder accepts
            // line breaks in the base64 text.
            String der = sig.getElementsByTagNameNS(XMLSignature.XMLNS, "X509Certificate").item(0).getTextContent();
            X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(Base64.getMimeDecoder().decode(der)));
            // The key comes from the signature's own certificate, so this proves the signature
            // matches the certificate it carries, not who issued that certificate.
            DOMValidateContext ctx = new DOMValidateContext(KeySelector.singletonKeySelector(cert.getPublicKey()), sig);
            for (int j = 0; j < all.getLength(); j++) {
                // Same-document references such as #PackageSignatureValue resolve only to
                // attributes registered as IDs, so every Id attribute is registered before
                // validating.
                if (((Element) all.item(j)).hasAttribute("Id"))
                    ctx.setIdAttributeNS((Element) all.item(j), null, "Id");
            }
            assertTrue(XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(ctx).validate(ctx));
            // The result is keyed by the Signature element's Id, and each value is the subject in
            // RFC 2253 form, such as CN=new.
            signers.put(sig.getAttribute("Id"), cert.getSubjectX500Principal().getName());
        }
        return signers;
    }

    public static byte[] entry(ZipFile zip, String name) throws Exception
    {
        return zip.getInputStream(zip.getEntry(name)).readAllBytes();
    }

    /** adt command SIGNING_OPTIONS(store) args. */
    static Adt signed(File dir, String command, String store, String... args) throws Exception
    {
        // The signing options always come right after the command and before its own arguments.
        List<String> cmd = new ArrayList<String>(List.of(command, "-storetype", "pkcs12", "-keystore", store, "-storepass", "secret", "-tsa", "none"));
        Collections.addAll(cmd, args);
        return Adt.run(dir, null, cmd.toArray(new String[0]));
    }

    @Test
    public void migrate() throws Exception
    {
        File dir = tmp.getRoot();
        keys(dir, "new");
        keys(dir, "old");
        app(dir);
        Adt r = signed(dir, "-package", "new.p12", "app.air", "app.xml", "app.swf");
        assertEquals(r.out, 0, r.exit);
        // The migrated package is written as out.air, named from the out argument.
        r = signed(dir, "-migrate", "old.p12", "app.air", "out");
        assertEquals(r.out, 0, r.exit);

        try (ZipFile in = new ZipFile(new File(dir, "app.air")); ZipFile out = new ZipFile(new File(dir, "out.air"))) {
            // Entry names and compression methods must match in the same order, so migration keeps
            // the package layout.
            assertEquals(in.stream().map(e -> e.getName() + e.getMethod()).toList(), out.stream().map(e -> e.getName() + e.getMethod()).toList());
            for (ZipEntry e : Collections.list(in.entries())) {
                // signatures.xml is the only entry allowed to change.
                if (!e.getName().equals("META-INF/signatures.xml"))
                    assertArrayEquals(entry(in, e.getName()), entry(out, e.getName()));
            }
            byte[] xml = entry(out, "META-INF/signatures.xml");
            assertEquals(Map.of("PackageSignature", "CN=new", "MigrationSignature", "CN=old"), validate(xml));
            // (?s) lets .* span lines. The pattern requires the MigrationSignature to reference
            // the package signature's value element.
            assertTrue(new String(xml, "UTF-8").matches("(?s).*<Signature[^>]*Id=\"MigrationSignature\".*URI=\"#PackageSignatureValue\".*"));
        }
    }

    @Test
    public void mistakes() throws Exception
    {
        File dir = tmp.getRoot();
        keys(dir, "old");
        // The certificate starts two years back and is valid for 30 days, so it expired long ago.
        keys(dir, "expired", "-startdate", "-2y", "-validity", "30");
        app(dir);
        assertEquals(0, signed(dir, "-package", "old.p12", "app.air", "app.xml", "app.swf").exit);
        // -prepare makes an unsigned .airi file for the unsigned-input case.
        assertEquals(0, Adt.run(dir, null, "-prepare", "app.airi", "app.xml", "app.swf").exit);
        // Each row holds the exit code, the message prefix, the keystore and the input package.
        Object[][] cases = {
            { 8, "certificate has expired", "expired.p12", "app.air" },
            { 12, "app.airi is not a signed AIR or AIRN file", "old.p12", "app.airi" },
            { 2, "no such file nothing.air", "old.p12", "nothing.air" },
        };
        for (Object[] c : cases) {
            Adt r = signed(dir, "-migrate", (String) c[2], (String) c[3], "out");
            assertEquals(r.out, c[0], r.exit);
            assertTrue(r.out, r.out.startsWith((String) c[1]));
        }
        // None of the failed migrations may leave out.air behind.
        assertFalse(new File(dir, "out.air").exists());
    }
}
