package com.adobe.air.nai;

/**
 * Packages applications as RPM packages (.rpm) through the native installer tool.
 */
public class RPMPackager extends NativePackager
{
    @Override
    protected String getInstallerKind()
    {
        return "rpm";
    }

    @Override
    protected String getPlatformName()
    {
        return "linux";
    }

    @Override
    protected String getExtensionPlatform()
    {
        return "default";
    }
}
