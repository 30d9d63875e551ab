package com.adobe.air;

import java.io.IOException;

/**
 * A failure that ends the program with its own exit code.
 */
public class ADTException extends IOException
{
    public ADTException(String msg, int exitCode)
    {
        super(msg);
        // The code the program exits with when this failure ends it.
        m_exitCode = exitCode;
    }

    public int getExitCode()
    {
        return m_exitCode;
    }

    private final int m_exitCode;
}
