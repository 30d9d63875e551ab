package com.adobe.air.nai;

import com.adobe.air.ApplicationPackager;
import com.adobe.ucf.UCF;

/**
 * Base of the desktop native installer and bundle packagers.
 */
public abstract class NativePackager extends ApplicationPackager
{
    public void setNativeSigningOptions(UCF.SigningOptions options)
    {
        m_nativeSigningOptions = options;
    }

    protected UCF.SigningOptions m_nativeSigningOptions;
}
