package com.adobe.air;

/** Placeholder until the descriptors issue lands. */
public class Message
{
    public Message(int code, String severity, String[] params)
    {
        m_code = code;
    }

    public String toString()
    {
        return "error " + m_code;
    }

    private int m_code;
}
