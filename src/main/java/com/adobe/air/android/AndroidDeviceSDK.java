package com.adobe.air.android;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * An Android SDK folder given with -platformsdk, in which adb is looked up.
 */
public class AndroidDeviceSDK
{
    public AndroidDeviceSDK(File sdk)
    {
        m_sdk = sdk;
    }

    /** {@code <sdk>/platform-tools/adb} (adb.exe on Windows); throws when there is none. */
    public File getADBLocation() throws FileNotFoundException
    {
        if (m_sdk == null)
            throw new FileNotFoundException("no Android SDK given");
        // os.name contains "Windows" on every Windows host; all other hosts use the plain name.
        String name = System.getProperty("os.name").indexOf("Windows") != -1 ? "adb.exe" : "adb";
        File adb = new File(new File(m_sdk, "platform-tools"), name);
        if (!adb.isFile())
            throw new FileNotFoundException(adb.getPath() + " not found");
        return adb;
    }

    private final File m_sdk;
}
