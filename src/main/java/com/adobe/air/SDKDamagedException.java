/*
 * Reports an SDK file that is absent, with its path in the message and an ADT error code.
 */
package com.adobe.air;

/**
 * A file that the SDK should hold is missing.
 */
public class SDKDamagedException extends ADTException
{
    public SDKDamagedException(String path)
    {
        super("SDK is missing file " + path, ADT.ERROR_UNKNOWN);
    }

    /**
     * The device flag wins: (path, true, true) gets ERROR_MISSING_DEVICE_SDK with the GPL wording,
     * while (path, false, true) gets ERROR_MISSING_GPL_COMPONENTS.
     */
    public SDKDamagedException(String path, boolean isDeviceSDK, boolean isGPLComponent)
    {
        super((isGPLComponent ? "SDK is missing a GPL component: " : "SDK is missing file ") + path,
              isDeviceSDK ? ADT.ERROR_MISSING_DEVICE_SDK
                          : (isGPLComponent ? ADT.ERROR_MISSING_GPL_COMPONENTS : ADT.ERROR_UNKNOWN));
    }
}
