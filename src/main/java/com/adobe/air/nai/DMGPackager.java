package com.adobe.air.nai;

/**
 * Packages applications as Mac disk images (.dmg) through the native installer tool.
 */
public class DMGPackager extends NativePackager
{
    @Override
    protected String getInstallerKind()
    {
        // This is the first argument of the naip call that NativePackager.createPackage builds.
        return "dmg";
    }

    @Override
    protected String getPlatformName()
    {
        return "mac";
    }

    @Override
    protected String getExtensionPlatform()
    {
        // Extensions are taken for MacOS-x86, the same as for the .app bundle.
        return "MacOS-x86";
    }
}
