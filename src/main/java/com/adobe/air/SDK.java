package com.adobe.air;

/**
 * Facts about the SDK this tool belongs to.
 */
public class SDK
{
    public static String getVersion()
    {
        return ADTProperties.AIR_VERSION;
    }
}
