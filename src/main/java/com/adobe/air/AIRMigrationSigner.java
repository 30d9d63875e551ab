/*
 * Rewrites a signed AIR or AIRN package so that META-INF/signatures.xml carries an extra XML
 * signature over the package signature's SignatureValue element. The setters supply the input,
 * output, key, chain and optional time-stamp URL, and all must run before sign. sign opens the
 * input zip and checks its mimetype and signatures entry. addSignature then parses that entry,
 * signs the element and serializes the document. Every entry is copied into a temporary zip with
 * the new signatures bytes swapped in, and the temporary zip is moved over the output.
 */
package com.adobe.air;

import com.adobe.ucf.CodeSigner;
import com.adobe.ucf.ISigner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Adds a migration signature, made with the old certificate, to a signed AIR or AIRN file: a
 * second XML signature in META-INF/signatures.xml over the package signature's SignatureValue.
 * The other entries are copied as they are.
 */
public class AIRMigrationSigner implements ISigner
{
    public void setOutput(File output) throws IOException
    {
        m_output = output;
    }

    public void setPrivateKey(PrivateKey key)
    {
        m_privateKey = key;
    }

    public void setCertificateChain(Certificate[] chain)
    {
        m_certificateChain = chain;
    }

    public void setTimestampURL(String url)
    {
        m_timestampURL = url;
    }

    public void setInput(File input)
    {
        m_input = input;
    }

    public void sign() throws IOException, GeneralSecurityException
    {
        // Runs CodeSigner.checkCertificate on the chain before any temporary file is created.
        CodeSigner.checkCertificate(m_certificateChain);

        File output = m_output.getAbsoluteFile();
        // The temporary zip sits in the output's own folder, so the final move stays in one
        // directory; output may even name the input file, since the input zip is closed before the
        // move.
        File temp = File.createTempFile("migrate", ".tmp", output.getParentFile());
        try {
            try (ZipFile zip = openInput(); ZipArchiveOutputStream out = new ZipArchiveOutputStream(temp)) {
                ZipArchiveEntry mimetype = zip.getEntry("mimetype");
                ZipArchiveEntry signatures = zip.getEntry(SIGNATURES_PATH);
                String type = mimetype == null ? null : read(zip, mimetype);
                // A package is accepted only if it has a signatures entry and its mimetype equals
                // the AIR or AIRN value; a missing mimetype or any other type ends in notSigned.
                if (signatures == null || !(ADT.MIMETYPE_AIR.equals(type) || ADT.MIMETYPE_AIRN.equals(type)))
                    throw notSigned();
                // The new signatures bytes are built before the copy loop, so a parse or signing
                // failure throws before any entry is written.
                byte[] signed = addSignature(zip.getInputStream(signatures));
                for (Enumeration<ZipArchiveEntry> entries = zip.getEntries(); entries.hasMoreElements(); ) {
                    ZipArchiveEntry entry = entries.nextElement();
                    // Entries are matched by reference against the object getEntry returned; every
                    // other entry keeps its place and is copied in raw compressed form, never
                    // inflated or recompressed.
                    if (entry != signatures) {
                        out.addRawArchiveEntry(entry, zip.getRawInputStream(entry));
                        continue;
                    }
                    // The signatures entry is rebuilt rather than copied raw because its content,
                    // and so its size and CRC, change; its method, its time and, for Unix-made
                    // entries, its mode carry over.
                    ZipArchiveEntry copy = new ZipArchiveEntry(SIGNATURES_PATH);
                    copy.setMethod(entry.getMethod());
                    copy.setTime(entry.getTime());
                    if (entry.getPlatform() == ZipArchiveEntry.PLATFORM_UNIX)
                        copy.setUnixMode(entry.getUnixMode());
                    out.putArchiveEntry(copy);
                    out.write(signed);
                    out.closeArchiveEntry();
                }
            }
            // Both zip streams are closed by the try-with-resources before this move replaces any
            // existing output.
            Files.move(temp.toPath(), output.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } finally {
            // After a successful move the temporary file is gone and this delete does nothing;
            // after a failure it removes the partial zip.
            temp.delete();
        }
    }

    private ZipFile openInput() throws IOException
    {
        try {
            return ZipFile.builder().setFile(m_input).get();
        } catch (IOException e) {
            // Any failure to open the input, including a file that is not a zip, is reported as
            // not a signed package.
            throw notSigned();
        }
    }

    private static String read(ZipFile zip, ZipArchiveEntry entry) throws IOException
    {
        try (InputStream in = zip.getInputStream(entry)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private InvalidInputException notSigned()
    {
        return new InvalidInputException(m_input.getName() + " is not a signed AIR or AIRN file");
    }

    /** The signatures document with the migration signature appended to its root. */
    private byte[] addSignature(InputStream in) throws IOException, GeneralSecurityException
    {
        Document doc;
        try (in) {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Namespace awareness is needed for getElementsByTagNameNS below to find the XML-DSig
            // SignatureValue elements.
            factory.setNamespaceAware(true);
            doc = factory.newDocumentBuilder().parse(in);
        } catch (Exception e) {
            // Malformed XML, or any other parse failure, is also reported as not a signed package.
            throw notSigned();
        }
        Element value = null;
        NodeList values = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "SignatureValue");
        // The package signature's value is the SignatureValue whose Id equals
        // CodeSigner.SIGNATURE_VALUE_ID; if several carry it, the last in document order is kept.
        for (int i = 0; i < values.getLength(); i++) {
            if (CodeSigner.SIGNATURE_VALUE_ID.equals(((Element) values.item(i)).getAttribute("Id")))
                value = (Element) values.item(i);
        }
        if (value == null)
            throw notSigned();

        try {
            XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");
            // The migration signature covers only that one element, by same-document reference to
            // its Id, digested with SHA-256 under inclusive canonicalization and signed as
            // RSA-SHA256.
            Reference reference = factory.newReference("#" + CodeSigner.SIGNATURE_VALUE_ID,
                    factory.newDigestMethod(DigestMethod.SHA256, null));
            SignedInfo signedInfo = factory.newSignedInfo(
                    factory.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
                    factory.newSignatureMethod(SignatureMethod.RSA_SHA256, null),
                    Collections.singletonList(reference));
            KeyInfoFactory keys = factory.getKeyInfoFactory();
            // The whole certificate chain goes into a single X509Data element of the KeyInfo.
            KeyInfo keyInfo = keys.newKeyInfo(Collections.singletonList(keys.newX509Data(Arrays.asList(m_certificateChain))));
            // The Signature gets the Id MigrationSignature and its SignatureValue gets
            // MigrationSignatureValue; the time stamp's Target points at the first.
            XMLSignature signature = factory.newXMLSignature(signedInfo, keyInfo, null, MIGRATION_SIGNATURE, MIGRATION_SIGNATURE + "Value");
            // The signature is appended as the last child of the root element, which is why the
            // root's last child below is the new Signature.
            DOMSignContext context = new DOMSignContext(m_privateKey, doc.getDocumentElement());
            // With no schema the parser does not know Id is an ID, so it is registered here;
            // without this the #reference cannot be resolved when signing.
            context.setIdAttributeNS(value, null, "Id");
            signature.sign(context);
            // With a URL, a time stamp over the new signature's value bytes is attached to the new
            // Signature element.
            if (m_timestampURL != null)
                new Timestamper().stamp((Element) doc.getDocumentElement().getLastChild(), signature.getSignatureValue().getValue(), m_timestampURL);

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // A default identity transform serializes the whole updated document to bytes.
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
            return out.toByteArray();
        } catch (MarshalException | XMLSignatureException e) {
            // Marshalling and signing failures become GeneralSecurityException; serialization
            // failures become IOException.
            throw new GeneralSecurityException("unable to sign: " + e.getMessage(), e);
        } catch (javax.xml.transform.TransformerException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    /** The package signature's time stamp (an RFC 3161 token in an Object), for the migration signature. */
    private static class Timestamper extends CodeSigner
    {
        /**
         * Subclasses CodeSigner only to reach its inherited time-stamp URL field,
         * getTimestampToken and addTimestamp for an element outside a CodeSigner package.
         */
        void stamp(Element signature, byte[] value, String url) throws IOException, GeneralSecurityException
        {
            m_timestampURL = url;
            // Afterwards the first child of the signature's last child gets Target
            // #MigrationSignature, which relies on addTimestamp appending its element last.
            addTimestamp(signature, getTimestampToken(value));
            ((Element) signature.getLastChild().getFirstChild()).setAttribute("Target", "#" + MIGRATION_SIGNATURE);
        }
    }

    private static final String MIGRATION_SIGNATURE = "MigrationSignature";
    private static final String SIGNATURES_PATH = "META-INF/signatures.xml";

    /**
     * Opened as the zip to sign, and named in every notSigned message.
     */
    private File m_input;
    private File m_output;
    private PrivateKey m_privateKey;
    private Certificate[] m_certificateChain;
    private String m_timestampURL;
}
