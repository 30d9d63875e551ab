/*
 * Adds the 2.0 elements to the namespace validator chain: supported profiles, initial window
 * display settings and the iPhone InfoAdditions, each read as text or a boolean at a fixed path.
 */
package com.adobe.air.validator;

import com.adobe.air.ApplicationDescriptor;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Application descriptor namespace 2.0: profiles, aspect ratio, render mode, orientation, full
 * screen and the iPhone InfoAdditions.
 */
public class ApplicationDescriptorValidator20 extends ApplicationDescriptorValidator153
{
    /**
     * The seven profiles assumed when supportedProfiles is absent, kept in this order.
     */
    private static final String[] ALL_PROFILES = {
        ApplicationDescriptor.PROFILE_DESKTOP, ApplicationDescriptor.PROFILE_EXTENDED_DESKTOP,
        ApplicationDescriptor.PROFILE_MOBILE_DEVICE, ApplicationDescriptor.PROFILE_EXTENDED_MOBILE_DEVICE,
        ApplicationDescriptor.PROFILE_TV, ApplicationDescriptor.PROFILE_EXTENDED_TV,
        ApplicationDescriptor.PROFILE_MOBILE_DEVICE_BASE };

    /** The space-separated supportedProfiles; every profile when the element is absent. */
    public Set<String> supportedProfiles()
    {
        String value = text("supportedProfiles");
        if (value == null)
            return new LinkedHashSet<String>(Arrays.asList(ALL_PROFILES));
        // An empty element gives an empty set, unlike absence; "mobileDevice desktop mobileDevice"
        // gives [mobileDevice, desktop], with order kept and duplicates dropped.
        return new LinkedHashSet<String>(Arrays.asList(value.isEmpty() ? new String[0] : value.split("\\s+")));
    }

    public String aspectRatio()
    {
        return text("initialWindow", "aspectRatio");
    }

    /** The render mode; "auto" when absent. */
    public String renderMode()
    {
        String value = text("initialWindow", "renderMode");
        return value == null ? "auto" : value;
    }

    public Boolean autoOrients()
    {
        return bool("initialWindow", "autoOrients");
    }

    public Boolean fullScreen()
    {
        return bool("initialWindow", "fullScreen");
    }

    public String infoAdditions()
    {
        return text("iPhone", "InfoAdditions");
    }
}
