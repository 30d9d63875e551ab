/*
 * Holds one descriptor error and renders it as text. Its code selects a template from a static
 * table, and getText fills the numbered placeholders with the parameters. toString adds the
 * severity and code, plus the file and any positive line number when setLocation supplied a file
 * name.
 */
package com.adobe.air;

import java.util.HashMap;
import java.util.Map;

/**
 * A descriptor error: its code, severity, parameters and, where known, file and line. The text
 * comes from a small table keyed by code; {0}, {1}... are replaced by the parameters.
 */
public class Message
{
    public static final String ERROR = "ERROR";

    /**
     * Filled once by the static initializer below and only read afterwards.
     */
    private static final Map<Integer, String> TEXTS = new HashMap<Integer, String>();
    static {
        TEXTS.put(100, "cannot read the descriptor: {0}");
        TEXTS.put(101, "the descriptor is not well-formed XML: {0}");
        TEXTS.put(102, "unknown descriptor namespace {0}");
        TEXTS.put(103, "missing required element {0}");
        TEXTS.put(105, "{0} has an invalid value");
        TEXTS.put(112, "native extensions are not supported by this target");
        TEXTS.put(116, "allowBrowserInvocation is not supported by this target");
        TEXTS.put(117, "native extensions for this target need namespace {0} or later");
        TEXTS.put(118, "depthAndStencil needs renderMode direct, not {0}");
        TEXTS.put(119, "forceCPURenderModeForDevices cannot be used with renderMode {0}");
        TEXTS.put(301, "root content {0} is not in the package");
        TEXTS.put(302, "root content {0} is not a SWF file (or HTML file where allowed)");
        TEXTS.put(303, "icon {0} is not in the package");
        TEXTS.put(304, "icon {0} is not a PNG file");
        TEXTS.put(305, "icon {0} is {1} pixels but is declared {2}");
        TEXTS.put(306, "the application must support one of the profiles {0}");
        TEXTS.put(307, "the descriptor namespace must be {0} or later");
        TEXTS.put(308, "icon {0} is a crushed PNG, which this target does not allow");
        TEXTS.put(309, "external SWF list {0} is not in the package");
        TEXTS.put(310, "external SWF {0} is not in the package");
    }

    private final int m_code;
    private final String m_severity;
    private final String[] m_params;
    private String m_fileName;
    /**
     * -1 means the line is unknown; toString shows a line only when it is above 0.
     */
    private int m_line = -1;
    private int m_column = -1;

    public Message(int code, String severity, String[] params)
    {
        m_code = code;
        m_severity = severity;
        // Null parameters become an empty array, so getText can loop without a null check.
        m_params = params == null ? new String[0] : params;
    }

    public void setLocation(String fileName, int line, int column)
    {
        m_fileName = fileName;
        m_line = line;
        m_column = column;
    }

    public int getCode()
    {
        return m_code;
    }

    /** The text of the code with its parameters filled in. */
    public String getText()
    {
        // An unknown code falls back to a generic text. For code 305 with "icon.png", "48" and
        // "57", the placeholders are replaced in turn, giving "icon icon.png is 48 pixels but is
        // declared 57". A null parameter is written as "null", and a placeholder with no parameter
        // stays as written.
        String text = TEXTS.getOrDefault(m_code, "descriptor error");
        for (int i = 0; i < m_params.length; i++)
            text = text.replace("{" + i + "}", String.valueOf(m_params[i]));
        return text;
    }

    /** E.g. "app.xml(3): error 101: ..." or "error 307: ...". */
    @Override
    public String toString()
    {
        String where = "";
        if (m_fileName != null)
            where = m_fileName + (m_line > 0 ? "(" + m_line + ")" : "") + ": ";
        return where + m_severity.toLowerCase() + " " + m_code + ": " + getText();
    }
}
