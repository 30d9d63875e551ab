package com.adobe.air.apk;

import com.adobe.air.ApplicationPackager;

/**
 * Packages Android applications (APK files).
 */
public class APKPackager extends ApplicationPackager
{
    public APKPackager(String platform)
    {
        m_platform = platform;
    }

    /** Whether the target may name where the runtime is downloaded from. */
    public boolean allowAIRDownloadURL()
    {
        return !"apk-captive-runtime".equals(m_packageConfiguration);
    }

    private String m_platform;
}
