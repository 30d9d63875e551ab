/*
 * Reads the 1.0 application descriptor. checkDocument requires the id, filename, version and
 * initial content, and the accessors return text or booleans at fixed element paths.
 * versionElement names the required version element so later namespaces can swap it. Icons are
 * collected once from <icon> children named imageNxN and cached.
 */
package com.adobe.air.validator;

import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Application descriptor namespace 1.0: identity, version, initial window and icons.
 */
public class ApplicationDescriptorValidator10 extends ApplicationDescriptorValidator
{
    /**
     * The backreference needs both numbers equal: image48x48 matches and gives 48, image48x32 does
     * not match.
     */
    private static final Pattern ICON_ELEMENT = Pattern.compile("image(\\d+)x\\1");
    private Map<Integer, String> m_icons;

    @Override
    protected void checkDocument() throws DescriptorValidationException
    {
        require("id");
        require("filename");
        // ApplicationDescriptorValidator25 overrides versionElement, so from 2.5 on versionNumber
        // is required here instead of version.
        require(versionElement());
        require("initialWindow", "content");
    }

    /** The element that holds the version in this namespace. */
    protected String versionElement()
    {
        return "version";
    }

    @Override
    public boolean migrationGracePeriodInEffect()
    {
        return false;
    }

    @Override
    public boolean usePackageSignatureForTimestamps()
    {
        return false;
    }

    public String id()
    {
        return text("id");
    }

    public String filename()
    {
        return text("filename");
    }

    /** The name's text, or its first localized text; null when absent. */
    public String name()
    {
        Element name = element("name");
        Element first = child(name, "text");
        // With text children, the first one's text is returned; otherwise the name element's own
        // text.
        return text(first != null ? first : name);
    }

    public String version()
    {
        return text("version");
    }

    public String copyright()
    {
        return text("copyright");
    }

    public String initialWindowTitle()
    {
        return text("initialWindow", "title");
    }

    @Override
    public String initialContent()
    {
        return text("initialWindow", "content");
    }

    public Boolean visible()
    {
        return bool("initialWindow", "visible");
    }

    public boolean allowBrowserInvocation()
    {
        // A null result from bool counts as false.
        return Boolean.TRUE.equals(bool("allowBrowserInvocation"));
    }

    /** The icons of <icon>, keyed by size (image48x48 gives 48). */
    @Override
    public Map<Integer, String> appIcons()
    {
        // Built on first call and reused; the TreeMap keeps sizes ascending, and a size seen twice
        // keeps the later path.
        if (m_icons == null) {
            m_icons = new TreeMap<Integer, String>();
            Element icon = element("icon");
            for (Node n = icon == null ? null : icon.getFirstChild(); n != null; n = n.getNextSibling()) {
                // String.valueOf turns the null local name of text and comment nodes into "null",
                // which fails the pattern.
                Matcher m = ICON_ELEMENT.matcher(String.valueOf(n.getLocalName()));
                // Elements with empty text are skipped, so an empty image128x128 declares no icon.
                if (n instanceof Element && m.matches() && text((Element) n).length() > 0)
                    m_icons.put(Integer.valueOf(m.group(1)), text((Element) n));
            }
        }
        return m_icons;
    }
}
