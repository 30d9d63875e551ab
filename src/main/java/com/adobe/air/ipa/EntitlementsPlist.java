package com.adobe.air.ipa;

import com.adobe.air.Plist;

/**
 * The entitlements an iOS app is signed with: its application identifier, its keychain group,
 * and no debugger attachment; the descriptor's Entitlements are added on top.
 */
public class EntitlementsPlist extends Plist
{
    public static EntitlementsPlist newTemplate(String applicationIdentifierPrefix, String appId)
    {
        EntitlementsPlist plist = new EntitlementsPlist();
        Plist.DictionaryNode dict = plist.getRootDictionary();
        // The application identifier and the only keychain group are both prefix.appId, for
        // example ABCDE12345.com.example.app.
        String identifier = applicationIdentifierPrefix + "." + appId;
        dict.putString("application-identifier", identifier);
        dict.putArray("keychain-access-groups").addString(identifier);
        // Setting false means no debugger may attach to the signed app.
        dict.putBoolean("get-task-allow", false);
        return plist;
    }
}
