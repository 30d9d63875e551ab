package com.adobe.air.validator;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Application descriptor namespace 2.5: versionNumber and versionLabel replace version; Android
 * manifest additions; native extensions.
 */
public class ApplicationDescriptorValidator25 extends ApplicationDescriptorValidator20
{
    @Override
    protected String versionElement()
    {
        // This makes checkDocument require versionNumber instead of version.
        return "versionNumber";
    }

    public String versionNumber()
    {
        return text("versionNumber");
    }

    /** The version label; "" when absent. */
    public String versionLabel()
    {
        String value = text("versionLabel");
        return value == null ? "" : value;
    }

    public String manifestAdditions()
    {
        return text("android", "manifestAdditions");
    }

    /** The extensionID values of <extensions>. */
    public Set<String> getRequiredExtensions()
    {
        // Duplicate IDs are dropped and the first-seen order is kept.
        return new LinkedHashSet<String>(texts("extensionID", "extensions"));
    }
}
