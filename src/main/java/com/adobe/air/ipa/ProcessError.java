package com.adobe.air.ipa;

/** Placeholder until the AOT issue lands. */
public class ProcessError extends Exception
{
    public ProcessError(String name, String msg, int code) { super(msg); m_name = name; m_code = code; }
    public String getProcessName() { return m_name; }
    public int getExitCode() { return m_code; }
    private String m_name;
    private int m_code;
}
