/*
 * Generates an RSA key pair and a self-signed X.509 certificate from values stored by the setters,
 * then writes both into a password-protected PKCS#12 file. The setters only check and store their
 * values, and create() does all the work. For create() to succeed, setKeyType, setOutput,
 * setPassword and setName must be called first. Any failure inside create(), including a null
 * password or output file, reaches the caller as a CertificateCreationException that wraps the
 * original cause.
 */
package com.adobe.air;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.util.Calendar;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Makes a self-signed code-signing certificate and its key in a PKCS#12 file.
 */
public class CertificateCreator
{
    public void setKeyType(String keyType)
    {
        // The match is exact and case-sensitive: "2048-RSA" gives 2048 bits, but "2048-rsa" or
        // null throws, because equals is called on the literal.
        if ("1024-RSA".equals(keyType))
            m_keySize = 1024;
        else if ("2048-RSA".equals(keyType))
            m_keySize = 2048;
        else
            throw new IllegalArgumentException("key type not recognized: " + keyType);
    }

    public void setOutput(File output)
    {
        m_output = output;
    }

    public void setPassword(String password)
    {
        m_password = password;
    }

    public void setName(String name)
    {
        m_name = name;
    }

    public void setOrganizationalUnit(String ou)
    {
        m_ou = ou;
    }

    public void setOrganizationName(String o)
    {
        m_o = o;
    }

    public void setCountry(String country)
    {
        // Exactly two ASCII letters pass, so "us" is stored as "US" while "USA" or "U1" throws.
        if (!country.matches("[A-Za-z]{2}"))
            throw new IllegalArgumentException("country must be a two-letter code: " + country);
        m_country = country.toUpperCase();
    }

    public void setValidity(String years)
    {
        // Text that is not an integer, such as "five", becomes 0, so it fails the positive check
        // below just as "0" or "-3" do.
        try {
            m_validityYears = Integer.parseInt(years);
        } catch (NumberFormatException e) {
            m_validityYears = 0;
        }
        if (m_validityYears <= 0)
            throw new IllegalArgumentException("validity period must be a positive whole number of years: " + years);
    }

    public void create() throws CertificateCreationException
    {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(m_keySize);
            KeyPair pair = generator.generateKeyPair();

            // The subject is built as CN first, then OU, O and C for whichever of them were set,
            // so a certificate made with only a name has a single-part distinguished name.
            X500NameBuilder name = new X500NameBuilder(BCStyle.INSTANCE).addRDN(BCStyle.CN, m_name);
            if (m_ou != null)
                name.addRDN(BCStyle.OU, m_ou);
            if (m_o != null)
                name.addRDN(BCStyle.O, m_o);
            if (m_country != null)
                name.addRDN(BCStyle.C, m_country);

            // The certificate is valid from now until the same moment m_validityYears later; with
            // the default of 5, it expires on the same calendar day five years on.
            Date notBefore = new Date();
            Calendar notAfter = Calendar.getInstance();
            notAfter.setTime(notBefore);
            notAfter.add(Calendar.YEAR, m_validityYears);

            // Issuer and subject are the same name, which makes the certificate self-signed; the
            // serial is a random non-negative number of up to 64 bits.
            JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name.build(),
                    new BigInteger(64, new SecureRandom()), notBefore, notAfter.getTime(), name.build(), pair.getPublic());
            // The certificate is marked as not a CA, critically limited to digital signatures, and
            // given the extended purpose of code signing.
            builder.addExtension(Extension.basicConstraints, false, new BasicConstraints(false));
            builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature));
            builder.addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(KeyPurposeId.id_kp_codeSigning));
            Certificate certificate = new JcaX509CertificateConverter()
                    .getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));

            KeyStore store = KeyStore.getInstance("PKCS12");
            // A key store must be loaded before entries can be set, and loading from null yields
            // an empty store.
            store.load(null, null);
            // The key is stored under alias "1" with a one-certificate chain, and the same
            // password protects both the entry and the file.
            store.setKeyEntry("1", pair.getPrivate(), m_password.toCharArray(), new Certificate[] { certificate });
            try (OutputStream out = new FileOutputStream(m_output)) {
                store.store(out, m_password.toCharArray());
            }
        } catch (Exception e) {
            throw new CertificateCreationException("unable to create the certificate: " + e.getMessage(), e);
        }
    }

    private int m_keySize;
    private File m_output;
    private String m_password;
    private String m_name;
    private String m_ou;
    private String m_o;
    private String m_country;
    private int m_validityYears = 5;
}
