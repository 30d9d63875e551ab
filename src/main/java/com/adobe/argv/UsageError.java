package com.adobe.argv;

/**
 * A command line mistake; the program prints the message and the usage and exits with the code.
 */
public class UsageError extends Exception
{
    public UsageError(String msg)
    {
        // Usage mistakes exit with 2; the key store failures in UCF pass 9.
        this(msg, 2);
    }

    public UsageError(String msg, int exitCode)
    {
        super(msg);
        m_exitCode = exitCode;
    }

    public int getExitCode()
    {
        return m_exitCode;
    }

    private final int m_exitCode;
}
