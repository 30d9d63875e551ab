package com.adobe.ucf;

import java.io.File;
import java.io.IOException;
import java.security.PrivateKey;
import java.security.cert.Certificate;

/**
 * Takes the output and the signing key, chain and time stamp URL that the signing options give.
 */
public interface ISigner
{
    void setOutput(File output) throws IOException;

    /**
     * parseSigningOptions sets the key and the chain from the same alias, then the time stamp URL.
     */
    void setPrivateKey(PrivateKey key);

    void setCertificateChain(Certificate[] chain);

    /** The time stamp authority URL, or null for no time stamp. */
    void setTimestampURL(String url);
}
