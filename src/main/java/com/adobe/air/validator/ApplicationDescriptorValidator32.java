package com.adobe.air.validator;

import java.util.Arrays;
import java.util.List;

/**
 * Application descriptor namespace 3.2: depth and stencil buffers, supported languages.
 */
public class ApplicationDescriptorValidator32 extends ApplicationDescriptorValidator31
{
    public Boolean depthAndStencil()
    {
        return bool("initialWindow", "depthAndStencil");
    }

    /** The space-separated supportedLanguages, or null when absent. */
    public List<String> supportedLanguages()
    {
        String value = text("supportedLanguages");
        // Absent and empty both give null here, unlike supportedProfiles, where empty gives an
        // empty set.
        return value == null || value.isEmpty() ? null : Arrays.asList(value.split("\\s+"));
    }
}
