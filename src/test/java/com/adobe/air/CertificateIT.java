/*
 * Runs the jar's -certificate command to write a PKCS#12 store, opens the store with the JDK
 * KeyStore API to check its subject, key size, extended key usage and validity, and then runs
 * -checkstore against the same file. A second test gives -certificate bad option lists and checks
 * the usage message and exit code for each. Every run uses the rule's temporary folder, so a file
 * written by one call can be read by the next call in the same test.
 */
package com.adobe.air;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** -certificate and -checkstore through the jar. */
public class CertificateIT
{
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void certificateAndCheckstore() throws Exception
    {
        File dir = tmp.getRoot();
        Adt r = Adt.run(dir, null, "-certificate", "-cn", "Test Signer", "-ou", "Dev", "-o", "Example Org", "-c", "US",
                        "-validityPeriod", "2", "2048-RSA", "cert.p12", "secret");
        // The tool's output is the assertion message, so a failed run shows what the tool printed.
        assertEquals(r.out, 0, r.exit);

        KeyStore store = KeyStore.getInstance("pkcs12");
        try (InputStream in = new FileInputStream(new File(dir, "cert.p12"))) {
            store.load(in, "secret".toCharArray());
        }
        // Takes the first alias, and isKeyEntry then confirms that it holds a private key and not
        // just a certificate.
        String alias = store.aliases().nextElement();
        assertTrue(store.isKeyEntry(alias));
        X509Certificate cert = (X509Certificate) store.getCertificate(alias);
        // getName returns the RFC 2253 string, which lists the name's parts from last to first, so
        // this pins both the values and their order.
        assertEquals("C=US,O=Example Org,OU=Dev,CN=Test Signer", cert.getSubjectX500Principal().getName());
        assertEquals(2048, ((RSAPublicKey) cert.getPublicKey()).getModulus().bitLength());
        assertTrue(cert.getExtendedKeyUsage().contains("1.3.6.1.5.5.7.3.3"));
        // This is integer division by a 365-day year. A two-year period spans 730 or 731 days, and
        // both give 2, so a leap day does not break the check.
        long years = (cert.getNotAfter().getTime() - cert.getNotBefore().getTime()) / (365L * 24 * 3600 * 1000);
        assertEquals(2, years);

        // Reads the file just written with the same password, this time given on the command line.
        r = Adt.run(dir, null, "-checkstore", "-storetype", "pkcs12", "-keystore", "cert.p12", "-storepass", "secret");
        assertEquals(0, r.exit);
        assertEquals("valid password", r.out.trim());
    }

    @Test
    public void optionMistakes() throws Exception
    {
        // The first item in each row is the expected message prefix, and the rest are the
        // arguments that follow -certificate.
        String[][] cases = {
            { "-cn is required", "-c", "US", "2048-RSA", "x.p12", "pw" },
            { "country must be a two-letter code", "-cn", "a", "-c", "USA", "2048-RSA", "x.p12", "pw" },
            { "validity period must be a positive whole number", "-cn", "a", "-validityPeriod", "x", "2048-RSA", "x.p12", "pw" },
            { "key type not recognized: 512-RSA", "-cn", "a", "512-RSA", "x.p12", "pw" },
            { "-ou already specified", "-cn", "a", "-ou", "b", "-ou", "c", "2048-RSA", "x.p12", "pw" },
        };
        for (String[] c : cases) {
            String[] args = new String[c.length];
            // The message slot is overwritten with the command name, so args stays the same length
            // as the row.
            args[0] = "-certificate";
            System.arraycopy(c, 1, args, 1, c.length - 1);
            Adt r = Adt.run(tmp.getRoot(), null, args);
            // Each bad option list is a usage error and gives exit 2.
            assertEquals(r.out, 2, r.exit);
            assertTrue(r.out, r.out.startsWith(c[0]));
        }
        // None of the rejected option lists may leave x.p12 behind.
        assertTrue(!new File(tmp.getRoot(), "x.p12").exists());
    }
}
