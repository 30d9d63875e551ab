package com.adobe.air.mobile;

/**
 * How a debug build of a mobile app meets its debugger.
 */
public class DebuggingModes
{
    /**
     * Values are matched by exact name, so valueOf needs the same case, as in "ListenMode".
     */
    public enum DebugMode { None, ListenMode, ConnectMode, ConflictMode }
}
