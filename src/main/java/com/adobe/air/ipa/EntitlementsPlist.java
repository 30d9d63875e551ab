package com.adobe.air.ipa;

import com.adobe.air.Plist;

/**
 * The entitlements an iOS app is signed with.
 */
public class EntitlementsPlist extends Plist
{
    public static EntitlementsPlist newTemplate(String applicationIdentifierPrefix, String appId)
    {
        throw new UnsupportedOperationException();
    }
}
