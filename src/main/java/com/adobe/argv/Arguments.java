package com.adobe.argv;

/**
 * A cursor over the command line arguments.
 */
public class Arguments
{
    public Arguments(String[] args)
    {
        m_args = args;
        m_pos = 0;
    }

    /** True when arguments are left. */
    public boolean peek()
    {
        return m_pos < m_args.length;
    }

    /** True when the next argument equals s. */
    public boolean peek(String s)
    {
        return peek() && m_args[m_pos].equals(s);
    }

    /** The next argument without taking it; "" when none is left. */
    public String next()
    {
        // At the end this returns "", which callers cannot tell apart from an empty argument; use
        // peek() for that.
        return peek() ? m_args[m_pos] : "";
    }

    /** Takes the next argument. */
    public String accept() throws UsageError
    {
        if (!peek())
            throw new UsageError("missing argument");
        return m_args[m_pos++];
    }

    /** Takes the next argument, which must equal s. */
    public String accept(String s) throws UsageError
    {
        if (!peek(s))
            throw new UsageError("expected " + s + (peek() ? " but found " + m_args[m_pos] : ""));
        return m_args[m_pos++];
    }

    /** Takes the next argument and returns true when it equals s; otherwise leaves it. */
    public boolean acceptEquals(String s)
    {
        if (peek(s)) {
            m_pos++;
            return true;
        }
        return false;
    }

    /** Searches the whole line from the start; when s is found the cursor is put on it. */
    public boolean seek(String s)
    {
        // The scan always starts at index 0, whatever the cursor position, and stops at the first
        // match. When nothing matches, the cursor stays where it was.
        for (int i = 0; i < m_args.length; i++) {
            if (m_args[i].equals(s)) {
                m_pos = i;
                return true;
            }
        }
        return false;
    }

    /** Puts the cursor back at the start. */
    public void reset()
    {
        m_pos = 0;
    }

    private final String[] m_args;
    private int m_pos;
}
