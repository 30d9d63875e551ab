package com.adobe.air;

import java.io.IOException;

/**
 * A certificate or its key store could not be made.
 */
public class CertificateCreationException extends IOException
{
    /**
     * This is an IOException, so callers that handle I/O failures catch it too.
     */
    public CertificateCreationException(String msg, Throwable cause)
    {
        super(msg, cause);
    }
}
