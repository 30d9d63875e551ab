package com.adobe.air;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.crypto.KeySelector;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** -migrate through the jar. */
public class MigrateIT
{
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** Makes name.p12 (password secret) with keytool; extra options go to -genkeypair. */
    public static void keys(File dir, String name, String... extra) throws Exception
    {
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
        Files.write(new File(dir, "app.swf").toPath(), new byte[] { 'F', 'W', 'S', 13, 8, 0, 0, 0 });
    }

    /** Validates every signature in a signatures.xml; returns signer certificate by signature Id. */
    public static Map<String, X509Certificate> validate(byte[] xml) throws Exception
    {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        Document doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
        Map<String, X509Certificate> signers = new HashMap<String, X509Certificate>();
        NodeList sigs = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
        for (int i = 0; i < sigs.getLength(); i++) {
            Element sig = (Element) sigs.item(i);
            String der = sig.getElementsByTagNameNS(XMLSignature.XMLNS, "X509Certificate").item(0).getTextContent();
            X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(Base64.getMimeDecoder().decode(der)));
            DOMValidateContext ctx = new DOMValidateContext(KeySelector.singletonKeySelector(cert.getPublicKey()), sig);
            NodeList all = doc.getElementsByTagNameNS("*", "*");
            for (int j = 0; j < all.getLength(); j++) {
                if (((Element) all.item(j)).hasAttribute("Id"))
                    ctx.setIdAttributeNS((Element) all.item(j), null, "Id");
            }
            assertTrue(sig.getAttribute("Id"), XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(ctx).validate(ctx));
            signers.put(sig.getAttribute("Id"), cert);
        }
        return signers;
    }

    public static byte[] entry(ZipFile zip, String name) throws Exception
    {
        return zip.getInputStream(zip.getEntry(name)).readAllBytes();
    }

    @Test
    public void migrate() throws Exception
    {
        File dir = tmp.getRoot();
        keys(dir, "new");
        keys(dir, "old");
        app(dir);
        Adt r = Adt.run(dir, null, "-package", "-storetype", "pkcs12", "-keystore", "new.p12", "-storepass", "secret", "-tsa", "none",
                        "app.air", "app.xml", "app.swf");
        assertEquals(r.out, 0, r.exit);
        r = Adt.run(dir, null, "-migrate", "-storetype", "pkcs12", "-keystore", "old.p12", "-storepass", "secret", "-tsa", "none",
                    "app.air", "migrated");
        assertEquals(r.out, 0, r.exit);

        try (ZipFile in = new ZipFile(new File(dir, "app.air")); ZipFile out = new ZipFile(new File(dir, "migrated.air"))) {
            List<? extends ZipEntry> a = Collections.list(in.entries()), b = Collections.list(out.entries());
            assertEquals(a.size(), b.size());
            for (int i = 0; i < a.size(); i++) {
                assertEquals(a.get(i).getName(), b.get(i).getName());
                assertEquals(a.get(i).getMethod(), b.get(i).getMethod());
                if (!a.get(i).getName().equals("META-INF/signatures.xml"))
                    assertArrayEquals(entry(in, a.get(i).getName()), entry(out, b.get(i).getName()));
            }
            byte[] xml = entry(out, "META-INF/signatures.xml");
            Map<String, X509Certificate> signers = validate(xml);
            assertEquals("CN=new", signers.get("PackageSignature").getSubjectX500Principal().getName());
            assertEquals("CN=old", signers.get("MigrationSignature").getSubjectX500Principal().getName());
            assertTrue(new String(xml, "UTF-8").matches("(?s).*<Signature[^>]*Id=\"MigrationSignature\".*URI=\"#PackageSignatureValue\".*"));
        }
    }

    @Test
    public void mistakes() throws Exception
    {
        File dir = tmp.getRoot();
        keys(dir, "old");
        keys(dir, "expired", "-startdate", "-2y", "-validity", "30");
        app(dir);
        Adt.run(dir, null, "-package", "-storetype", "pkcs12", "-keystore", "old.p12", "-storepass", "secret", "-tsa", "none",
                "app.air", "app.xml", "app.swf");
        Object[][] cases = {
            { 8, "certificate has expired", "expired.p12", "app.air" },
            { 12, "app.swf is not a signed AIR or AIRN file", "old.p12", "app.swf" },
            { 12, "app.xml is not a signed AIR or AIRN file", "old.p12", "app.xml" },
            { 2, "no such file nothing.air", "old.p12", "nothing.air" },
        };
        for (Object[] c : cases) {
            Adt r = Adt.run(dir, null, "-migrate", "-storetype", "pkcs12", "-keystore", (String) c[2], "-storepass", "secret",
                            (String) c[3], "out");
            assertEquals(r.out, c[0], r.exit);
            assertTrue(r.out, r.out.startsWith((String) c[1]));
        }
        assertTrue(!new File(dir, "out.air").exists());
    }
}
