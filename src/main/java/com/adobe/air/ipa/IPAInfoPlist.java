package com.adobe.air.ipa;

import com.adobe.air.Plist;

import java.io.IOException;

/**
 * The Info.plist of an iOS app.
 */
public class IPAInfoPlist extends Plist
{
    public static IPAInfoPlist newTemplate() throws IOException
    {
        throw new UnsupportedOperationException();
    }
}
