package com.adobe.pki;

import java.io.IOException;

/**
 * A time stamp could not be had from the time stamp authority.
 */
public class TimestampException extends IOException
{
    /**
     * As an IOException subclass, this is also caught by any handler for IOException.
     */
    public TimestampException(String msg)
    {
        super(msg);
    }

    public TimestampException(String msg, Throwable cause)
    {
        super(msg, cause);
    }
}
