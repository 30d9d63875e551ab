package com.adobe.air.ipa;

/**
 * Extra linker arguments kept in the SDK for particular app ids.
 */
public class ResponseFileDatabase
{
    /** The arguments of {@code <lib>/aot/rsp/<id>.rsp}; null when there is none. */
    public static String[] getArgumentsForAppId(String id)
    {
        throw new UnsupportedOperationException();
    }
}
