package com.adobe.air.validator;

import org.w3c.dom.Element;

/**
 * Application descriptor namespace 3.6: the OS X display mode and the devices excluded from the
 * iPhone display resolution.
 */
public class ApplicationDescriptorValidator36 extends ApplicationDescriptorValidator35
{
    /**
     * The trimmed text of initialWindow/requestedDisplayResolution, or null when the element is
     * absent.
     */
    public String osxDisplayMode()
    {
        return text("initialWindow", "requestedDisplayResolution");
    }

    /** The excludeDevices attribute of the iPhone requestedDisplayResolution, or null. */
    public String iosDisplayModeExcludedDevices()
    {
        Element e = element("iPhone", "requestedDisplayResolution");
        // Both a missing element and a missing attribute give null; a present but blank attribute
        // gives "".
        return e == null || !e.hasAttribute("excludeDevices") ? null : e.getAttribute("excludeDevices").trim();
    }
}
