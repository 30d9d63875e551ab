package com.adobe.air;

import com.adobe.ucf.ISigner;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.cert.Certificate;

/**
 * Adds a migration signature, made with the old certificate, to a signed AIR or AIRN file.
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
        throw new UnsupportedOperationException();
    }

    private File m_input;
    private File m_output;
    private PrivateKey m_privateKey;
    private Certificate[] m_certificateChain;
    private String m_timestampURL;
}
