package com.adobe.air.ipa;

/**
 * A build tool (or child step) that ended with a non-zero exit code.
 */
public class ProcessError extends Exception
{
	private static final long serialVersionUID = 1L;

	private String m_processName;
	private int m_exitCode;

	/**
	 * name is the tool or step, msg the failure text, code its exit code.
	 */
	public ProcessError(String name, String msg, int code)
	{
		super(msg);
		m_processName = name;
		m_exitCode = code;
	}

	public String getProcessName()
	{
		return m_processName;
	}

	public int getExitCode()
	{
		return m_exitCode;
	}
}
