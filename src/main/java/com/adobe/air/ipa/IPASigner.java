package com.adobe.air.ipa;

import com.adobe.ucf.CodeSigner;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;

/**
 * Signs an iOS app: the CodeResources file and the executable's embedded signature.
 */
public class IPASigner extends CodeSigner
{
    public void prepareToSign() throws IOException, GeneralSecurityException
    {
        throw new UnsupportedOperationException();
    }

    public void setMachoFile(File macho)
    {
        throw new UnsupportedOperationException();
    }

    public void signMacho() throws IOException, GeneralSecurityException
    {
        throw new UnsupportedOperationException();
    }

    public void updateInfoPlistDigest(byte[] bytes, int numBytes)
    {
        throw new UnsupportedOperationException();
    }

    public void updateCodeResourcesDigest(byte[] bytes, int numBytes)
    {
        throw new UnsupportedOperationException();
    }

    public void setEntitlementsPlist(EntitlementsPlist plist)
    {
        throw new UnsupportedOperationException();
    }

    public void setAppIdentifier(String id)
    {
        throw new UnsupportedOperationException();
    }
}
