package com.adobe.air.nai;

/**
 * Packages applications as Debian packages (.deb) through the native installer tool.
 */
public class DEBPackager extends NativePackager
{
    @Override
    protected String getInstallerKind()
    {
        // This is the first argument of the naip call that NativePackager.createPackage builds.
        return "deb";
    }

    @Override
    protected String getPlatformName()
    {
        return "linux";
    }

    @Override
    protected String getExtensionPlatform()
    {
        // Linux packages take extensions built for the default platform.
        return "default";
    }
}
