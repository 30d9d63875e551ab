/*
 * Builds the starting Info.plist of an iOS app by parsing a fixed XML template into a new
 * IPAInfoPlist; each call parses the template afresh, so every caller gets its own plist to
 * change.
 */
package com.adobe.air.ipa;

import com.adobe.air.Plist;

import java.io.IOException;

/**
 * The Info.plist of an iOS app; IPAOutputStream fills a template with the descriptor's values.
 */
public class IPAInfoPlist extends Plist
{
    public static IPAInfoPlist newTemplate() throws IOException
    {
        IPAInfoPlist plist = new IPAInfoPlist();
        plist.readString(TEMPLATE);
        return plist;
    }

    /**
     * The keys every template starts with, among them a MinimumOSVersion of 4.3 and separate main
     * nib names for iPhone and iPad.
     */
    private static final String TEMPLATE = "<plist version=\"1.0\"><dict>"
        + "<key>CFBundleDevelopmentRegion</key><string>English</string>"
        + "<key>CFBundleInfoDictionaryVersion</key><string>6.0</string>"
        + "<key>CFBundlePackageType</key><string>APPL</string>"
        + "<key>CFBundleSignature</key><string>????</string>"
        + "<key>LSRequiresIPhoneOS</key><true/>"
        + "<key>MinimumOSVersion</key><string>4.3</string>"
        + "<key>NSMainNibFile</key><string>MainWindow</string>"
        + "<key>NSMainNibFile~ipad</key><string>MainWindow-iPad</string>"
        + "</dict></plist>";
}
