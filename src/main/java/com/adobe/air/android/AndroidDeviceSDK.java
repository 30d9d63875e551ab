package com.adobe.air.android;

import java.io.File;

/** Placeholder until the device issues land. */
public class AndroidDeviceSDK
{
    public AndroidDeviceSDK(File sdk) { throw new UnsupportedOperationException(); }
    public File getADBLocation() { throw new UnsupportedOperationException(); }
}
