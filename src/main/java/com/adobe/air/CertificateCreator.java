package com.adobe.air;

import java.io.File;

/**
 * Makes a self-signed code-signing certificate and its key in a PKCS#12 file.
 */
public class CertificateCreator
{
    public void setKeyType(String keyType)
    {
        throw new UnsupportedOperationException();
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
        throw new UnsupportedOperationException();
    }

    public void setValidity(String years)
    {
        throw new UnsupportedOperationException();
    }

    public void create() throws CertificateCreationException
    {
        throw new UnsupportedOperationException();
    }

    private File m_output;
    private String m_password;
    private String m_name;
    private String m_ou;
    private String m_o;
}
