package com.adobe.air;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;

/**
 * Packages native extensions (ANE files).
 */
public class ANEPackager extends ADTPackager
{
    public void setExtensionDescriptor(File descriptor)
    {
        throw new UnsupportedOperationException();
    }

    public void setSWC(File swc)
    {
        throw new UnsupportedOperationException();
    }

    public boolean isSupportedPlatform(String platform)
    {
        throw new UnsupportedOperationException();
    }

    public String supportedPlatforms()
    {
        throw new UnsupportedOperationException();
    }

    public void setPlatformExtensionDescriptor(File descriptor, String platform)
    {
        throw new UnsupportedOperationException();
    }

    public void addExtensionFileWithPath(File file, String platform, String path)
    {
        throw new UnsupportedOperationException();
    }

    public void addExtensionFileOrDir(File file, File root, String platform)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void createPackage() throws IOException, GeneralSecurityException
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void createIntermediate() throws IOException, GeneralSecurityException
    {
        throw new UnsupportedOperationException();
    }
}
