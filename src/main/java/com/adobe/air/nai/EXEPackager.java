package com.adobe.air.nai;

/**
 * Packages applications as Windows installers (.exe) through the native installer tool, signed
 * natively when native signing options are given.
 */
public class EXEPackager extends NativePackager
{
    @Override
    protected String getInstallerKind()
    {
        // This is the first argument of the naip call; native signing options, when set, follow
        // the runtime folder.
        return "exe";
    }

    @Override
    protected String getPlatformName()
    {
        // This is the runtime folder name under runtimes/air.
        return "win";
    }

    @Override
    protected String getExtensionPlatform()
    {
        return "Windows-x86";
    }
}
