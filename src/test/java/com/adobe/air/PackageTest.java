/*
 * Holds helpers shared with PackageIT: creating a PKCS12 key store with keytool, reading a
 * package's entries in order, and checking its XML signature. It also holds unit tests that use
 * AIROutputStream directly. One test writes a signed package, checks entry order, storage method
 * and Unix modes, then shows that flipping a bit in one entry makes verify fail. The others feed
 * hand-built malformed AIRI zips to addAIRFile and pass paths to checkPath, expecting
 * InvalidInputException messages.
 */
package com.adobe.air;

import static org.junit.Assert.*;

import java.io.*;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.util.*;
import java.util.zip.*;

import javax.xml.crypto.KeySelector;
import javax.xml.crypto.dsig.*;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** The rules the packaging jobs rest on: the package signature, restricted paths, AIRI checks. */
public class PackageTest
{
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** c.p12, password "secret". */
    static File keyStore(File dir) throws Exception
    {
        // keytool runs in dir, so the store is created as dir/c.p12 with one RSA key under alias
        // k.
        Adt.tool(dir, "keytool", "-genkeypair", "-keyalg", "RSA", "-storetype", "pkcs12", "-keystore", "c.p12",
                 "-storepass", "secret", "-alias", "k", "-dname", "CN=Test");
        return new File(dir, "c.p12");
    }

    /** A package's entries, in order. */
    static Map<String, byte[]> entries(File file) throws Exception
    {
        // LinkedHashMap keeps the zip's entry order, which callers compare against expected name
        // lists.
        Map<String, byte[]> map = new LinkedHashMap<String, byte[]>();
        try (ZipFile zip = new ZipFile(file)) {
            for (ZipEntry entry : Collections.list(zip.entries()))
                map.put(entry.getName(), zip.getInputStream(entry).readAllBytes());
        }
        return map;
    }

    /** The XML signature validates with the certificate in KeyInfo, and each manifest digest matches its entry. */
    static boolean verify(Map<String, byte[]> entries) throws Exception
    {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Namespace awareness is needed for the getElementsByTagNameNS lookups below.
        dbf.setNamespaceAware(true);
        Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(entries.get("META-INF/signatures.xml")));
        Element sig = (Element) doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0);
        assertEquals("PackageSignature", sig.getAttribute("Id"));
        // Only the first X509Certificate in the document is used, and its public key is the only
        // key the selector offers.
        String cert = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "X509Certificate").item(0).getTextContent();
        KeySelector key = KeySelector.singletonKeySelector(CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Base64.getMimeDecoder().decode(cert))).getPublicKey());
        DOMValidateContext ctx = new DOMValidateContext(key, sig);
        ctx.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.FALSE); // it refuses manifests of over 30 files
        XMLSignature signature = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(ctx);
        // Core validation checks SignedInfo and the digest of the object it references, but XML
        // Signature does not check references inside a Manifest that way, so the loop below
        // recomputes each one.
        boolean valid = signature.validate(ctx);
        Manifest manifest = (Manifest) ((XMLObject) signature.getObjects().get(0)).getContent().get(0);
        assertEquals("PackageContents", manifest.getId());
        for (Object o : manifest.getReferences()) {
            Reference ref = (Reference) o;
            // Each reference URI is an entry name; a missing entry makes the result false rather
            // than throwing.
            byte[] data = entries.get(ref.getURI());
            // &= keeps any earlier failure, so the method returns true only if core validation and
            // every manifest digest pass.
            valid &= data != null && Arrays.equals(MessageDigest.getInstance("SHA-256").digest(data), ref.getDigestValue());
        }
        return valid;
    }

    @Test
    public void signatureValidatesAndFailsOnAChangedByte() throws Exception
    {
        File dir = tmp.getRoot(), air = new File(dir, "t.air"), exe = new File(dir, "run.sh");
        KeyStore ks = KeyStore.getInstance("pkcs12");
        ks.load(new FileInputStream(keyStore(dir)), "secret".toCharArray());
        Files.write(exe.toPath(), "#!/bin/sh\n".getBytes());
        exe.setExecutable(true);
        // The calls go in this order: open, signing key, mimetype first, then content, then
        // finalizeSig to write the signature, then close.
        AIROutputStream out = new AIROutputStream();
        out.open(air);
        out.setSigningKey((PrivateKey) ks.getKey("k", "secret".toCharArray()), ks.getCertificateChain("k"), null);
        out.addMimeTypeFile(ADT.MIMETYPE_AIR, false);
        out.addData("hello".getBytes(), "a/b.txt", new Date(), true, true);
        out.addData("stored".getBytes(), "c.txt", new Date(), true, false);
        // run.sh was made executable, so its entry carries mode 0755 below, against 0644 for
        // mimetype.
        out.addFile(exe, "run.sh", true);
        out.finalizeSig();
        out.close();

        Map<String, byte[]> entries = entries(air);
        // signatures.xml is written last, after every content entry.
        assertEquals(Arrays.asList("mimetype", "a/b.txt", "c.txt", "run.sh", "META-INF/signatures.xml"), new ArrayList<String>(entries.keySet()));
        try (ZipFile zip = new ZipFile(air)) {
            assertEquals(ZipEntry.STORED, zip.getEntry("mimetype").getMethod());
            // advanceHeader is called for every entry in order, up to the one whose permissions
            // are read.
            CentralDirectoryReader cdr = new CentralDirectoryReader(zip);
            cdr.advanceHeader("mimetype");
            assertEquals(0100644, cdr.getPermissions());
            cdr.advanceHeader("a/b.txt");
            cdr.advanceHeader("c.txt");
            cdr.advanceHeader("run.sh");
            assertEquals(0100755, cdr.getPermissions());
            cdr.close();
        }
        assertTrue(verify(entries));
        // Changing one bit of c.txt in the map leaves signatures.xml intact, so only the
        // recomputed manifest digest for c.txt differs and verify returns false.
        entries.get("c.txt")[2] ^= 1;
        assertFalse(verify(entries));
    }

    @Test
    public void malformedAIRI() throws Exception
    {
        // Each row holds the expected reason, then entry names in the order they are written; for
        // example, a descriptor before mimetype, or a hash right after mimetype with no
        // descriptor.
        String[][] cases = {
            { "application descriptor out of place", "META-INF/AIR/application.xml", "mimetype" },
            { "incorrect file order", "a.swf", "mimetype" },
            { "hash file out of place", "mimetype", "META-INF/AIR/hash" },
            { "not a complete airi file", "mimetype" },
            { "wrong mimetype", "mimetype" },
        };
        for (String[] c : cases) {
            File file = tmp.newFile();
            try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
                for (int i = 1; i < c.length; i++) {
                    zip.putNextEntry(new ZipEntry(c[i]));
                    // Every entry holds the AIRI mimetype text, except in the "wrong" case, where
                    // the single mimetype entry holds the AIR one.
                    zip.write((c[0].startsWith("wrong") ? ADT.MIMETYPE_AIR : ADT.MIMETYPE_AIRI).getBytes());
                }
            }
            AIROutputStream out = new AIROutputStream();
            out.open(new File(tmp.getRoot(), "out.air"));
            try (ZipFile zip = new ZipFile(file)) {
                out.addAIRFile(zip, ADT.MIMETYPE_AIRI);
                // fail throws an AssertionError, which the catch below does not catch, so a file
                // accepted without error fails the test.
                fail(c[0]);
            } catch (InvalidInputException e) {
                assertTrue(e.getMessage(), e.getMessage().endsWith("is malformed: " + c[0]));
            }
            // Each case closes out so that the next case can open out.air again.
            out.close();
        }
    }

    @Test
    public void restrictedPaths() throws Exception
    {
        AIROutputStream out = new AIROutputStream();
        // checkPath is used without open; each of these top-level names must be refused with a
        // message starting "The path ... is restricted".
        for (String path : new String[] { "Info.plist", "setup.msi", "_CodeSignature/CodeResources", "DocumentIcon12.icns", "en.lproj/InfoPlist.strings", "icon.png" }) {
            try {
                out.checkPath(path);
                fail(path);
            } catch (InvalidInputException e) {
                assertTrue(e.getMessage(), e.getMessage().startsWith("The path " + path + " is restricted"));
            }
        }
        // The same names nested in a folder, or with a longer extension, are accepted and
        // checkPath returns normally.
        for (String path : new String[] { "a/Info.plist", "setup.msix", "en.lproj/x/InfoPlist.strings" })
            out.checkPath(path);
    }
}
