/*
 * Builds the package signature file from digests collected beforehand. addReference appends to
 * m_references, and sign turns them into a Manifest that the SignedInfo covers by one reference.
 * sign signs into a fresh signatures root and, when a time stamp URL is set, appends a XAdES time
 * stamp over the signature value. setSigningKey must be called before sign. m_references is only
 * ever appended to, so a second sign call covers every reference added so far.
 */
package com.adobe.ucf;

import com.adobe.pki.TimestampException;

import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampToken;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/**
 * The package signature: an XML signature whose SignedInfo signs a Manifest of the signed entries'
 * SHA-256 digests, with the certificate chain in KeyInfo and, with a time stamp URL, an RFC 3161
 * time stamp token over the signature value. Subclasses may write another kind of signature file
 * from the same references by overriding sign().
 */
public class CodeSigner
{
    public static final String NS_SIGNATURES = "urn:oasis:names:tc:opendocument:xmlns:digitalsignature:1.0";
    public static final String NS_XADES = "http://uri.etsi.org/01903/v1.3.2#";
    public static final String SIGNATURE_ID = "PackageSignature";
    public static final String SIGNATURE_VALUE_ID = "PackageSignatureValue";
    public static final String MANIFEST_ID = "PackageContents";
    /**
     * The extended key usage for code signing; checkCertificate demands it only of certificates
     * that list extended usages at all.
     */
    private static final String CODE_SIGNING_USAGE = "1.3.6.1.5.5.7.3.3";

    /** A signed entry: its path in the package and the digest of its bytes. */
    protected static class FileReference
    {
        /**
         * The digest array is kept by reference, so the caller must not change it afterwards.
         */
        public FileReference(String path, byte[] digest)
        {
            this.path = path;
            this.digest = digest;
        }

        public final String path;
        public final byte[] digest;
    }

    public CodeSigner()
    {
    }

    /**
     * The key must be RSA, because sign uses RSA_SHA256. chain[0] must be the signing certificate,
     * since only it is checked. A null timestampURL means no time stamp.
     */
    public void setSigningKey(PrivateKey key, Certificate[] chain, String timestampURL)
    {
        m_privateKey = key;
        m_certificateChain = chain;
        m_timestampURL = timestampURL;
    }

    /** The digest the stream computes over each signed entry. */
    protected MessageDigest createDigest() throws NoSuchAlgorithmException
    {
        // This must stay the same algorithm as the DigestMethod.SHA256 that sign declares for each
        // reference, or the Manifest would claim the wrong method for the stored digests.
        return MessageDigest.getInstance("SHA-256");
    }

    /** Records a signed entry; called by the stream when the entry is written. */
    protected void addReference(String path, byte[] digest)
    {
        // References keep call order, so the Manifest lists entries in write order; a repeated
        // path becomes a second reference.
        m_references.add(new FileReference(path, digest));
    }

    /** The bytes of the signature file (META-INF/signatures.xml). */
    public byte[] sign() throws IOException, GeneralSecurityException
    {
        // A bad certificate fails with CertificateException before any XML is built.
        checkCertificate(m_certificateChain);
        try {
            XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");
            DigestMethod sha256 = factory.newDigestMethod(DigestMethod.SHA256, null);
            List<Reference> files = new ArrayList<Reference>();
            for (FileReference ref : m_references) {
                // The precomputed digest goes straight into the Reference, so no entry bytes are
                // read here; the URI is the package path as given, with no transforms.
                files.add(factory.newReference(ref.path, sha256, null, null, null, ref.digest));
            }
            // The Manifest sits in an Object of the signature; its Id MANIFEST_ID is the target of
            // the "#PackageContents" reference in the SignedInfo.
            XMLObject contents = factory.newXMLObject(
                    Collections.singletonList(factory.newManifest(files, MANIFEST_ID)), null, null, null);
            // Only the Manifest is signed directly; the files are covered through their digests
            // inside it. Canonicalization is inclusive without comments.
            SignedInfo signedInfo = factory.newSignedInfo(
                    factory.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
                    factory.newSignatureMethod(SignatureMethod.RSA_SHA256, null),
                    Collections.singletonList(factory.newReference("#" + MANIFEST_ID, sha256)));
            KeyInfoFactory kif = factory.getKeyInfoFactory();
            List<Certificate> chain = new ArrayList<Certificate>();
            Collections.addAll(chain, m_certificateChain);
            // The whole chain, in the given order, goes into a single X509Data.
            KeyInfo keyInfo = kif.newKeyInfo(Collections.singletonList(kif.newX509Data(chain)));
            XMLSignature signature = factory.newXMLSignature(signedInfo, keyInfo,
                    Collections.singletonList(contents), SIGNATURE_ID, SIGNATURE_VALUE_ID);

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            Document doc = dbf.newDocumentBuilder().newDocument();
            Element root = doc.createElementNS(NS_SIGNATURES, "signatures");
            root.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns", NS_SIGNATURES);
            doc.appendChild(root);
            // The Signature element is appended as a child of root, and nothing else is added to
            // root afterwards.
            signature.sign(new DOMSignContext(m_privateKey, root));

            if (m_timestampURL != null) {
                // The time stamp is taken over the raw SignatureValue bytes, after signing,
                // because those bytes exist only then.
                byte[] token = getTimestampToken(signature.getSignatureValue().getValue());
                // The last child of root is the Signature element appended by sign. The time stamp
                // Object is added after signing, so SignedInfo does not cover it.
                addTimestamp((Element) root.getLastChild(), token);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The default Transformer copies the tree as it is, without indenting.
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
            return out.toByteArray();
        } catch (MarshalException | XMLSignatureException e) {
            throw new GeneralSecurityException(e.getMessage(), e);
        } catch (ParserConfigurationException | TransformerException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    /** Checks that the signing certificate is an X509 certificate, valid now, whose usage allows code signing. */
    public static void checkCertificate(Certificate[] chain) throws CertificateException
    {
        // Only the first certificate is inspected; the rest of the chain is not validated here.
        if (chain == null || chain.length == 0 || !(chain[0] instanceof X509Certificate))
            throw new CertificateException("not an X509 certificate");
        X509Certificate certificate = (X509Certificate) chain[0];
        // This throws CertificateExpiredException or CertificateNotYetValidException, both
        // CertificateExceptions, when the current clock lies outside the validity period.
        certificate.checkValidity();
        List<String> usage = certificate.getExtendedKeyUsage();
        // A certificate with no extended key usage extension gives null here and passes.
        if (usage != null && !usage.contains(CODE_SIGNING_USAGE))
            throw new CertificateException("not a code-signing certificate");
    }

    /**
     * Puts the token in an Object of the signature, as
     * Object/xades:QualifyingProperties/xades:UnsignedProperties/xades:UnsignedSignatureProperties/
     * xades:SignatureTimeStamp/xades:EncapsulatedTimeStamp (base64 of the DER token).
     */
    protected void addTimestamp(Element signature, byte[] token)
    {
        Document doc = signature.getOwnerDocument();
        Element object = doc.createElementNS(XMLSignature.XMLNS, "Object");
        signature.appendChild(object);
        Element props = doc.createElementNS(NS_XADES, "xades:QualifyingProperties");
        props.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:xades", NS_XADES);
        // Target names the Id that sign gives to the Signature element.
        props.setAttribute("Target", "#" + SIGNATURE_ID);
        object.appendChild(props);
        Element parent = props;
        // Each new element becomes the parent of the next, so the four form one nested chain and
        // the token text lands in the innermost, EncapsulatedTimeStamp.
        for (String name : new String[] { "UnsignedProperties", "UnsignedSignatureProperties", "SignatureTimeStamp", "EncapsulatedTimeStamp" }) {
            Element child = doc.createElementNS(NS_XADES, "xades:" + name);
            parent.appendChild(child);
            parent = child;
        }
        // Basic base64, with no line breaks.
        parent.setTextContent(Base64.getEncoder().encodeToString(token));
    }

    /** An RFC 3161 time stamp token (DER) over the SHA-256 digest of data, from m_timestampURL. */
    protected byte[] getTimestampToken(byte[] data) throws IOException, GeneralSecurityException
    {
        try {
            TimeStampRequestGenerator generator = new TimeStampRequestGenerator();
            // This asks the authority to put its certificate in the token.
            generator.setCertReq(true);
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(data);
            // The nonce is a random value in [0, 2^64), which validate later checks against the
            // response.
            TimeStampRequest request = generator.generate(TSPAlgorithms.SHA256, digest, new BigInteger(64, new SecureRandom()));
            byte[] body = request.getEncoded();

            HttpURLConnection conn = (HttpURLConnection) new URL(m_timestampURL).openConnection();
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/timestamp-query");
            // 30 seconds each for connecting and for reading.
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body);
            }
            // Any status other than 200 fails, and the catch below turns it into a
            // TimestampException.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + conn.getResponseCode());
            TimeStampResponse response;
            try (InputStream in = conn.getInputStream()) {
                response = new TimeStampResponse(in);
            }
            // validate throws TSPException when the response does not match the request, for
            // example a different message imprint or nonce.
            response.validate(request);
            TimeStampToken token = response.getTimeStampToken();
            // A rejected request has no token; its status string is put in the message.
            if (token == null)
                throw new IOException("no token: " + response.getStatusString());
            return token.getEncoded();
        } catch (IOException | TSPException | IllegalArgumentException e) {
            // Network, HTTP, parse and validation failures all surface as one TimestampException
            // naming the URL, with the cause kept.
            throw new TimestampException("Could not generate timestamp from " + m_timestampURL + ": " + e, e);
        }
    }

    /**
     * These three are set only by setSigningKey.
     */
    protected PrivateKey m_privateKey;
    protected Certificate[] m_certificateChain;
    protected String m_timestampURL;
    /** The signed entries in the order written. */
    protected List<FileReference> m_references = new ArrayList<FileReference>();
}
