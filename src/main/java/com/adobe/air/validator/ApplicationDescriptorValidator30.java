package com.adobe.air.validator;

/**
 * Application descriptor namespace 3.0: the Android color depth.
 */
public class ApplicationDescriptorValidator30 extends ApplicationDescriptorValidator27
{
    public static final String COLOR_32_BIT = "32bit";

    /** The android colorDepth; "" when absent. */
    public String androidColorDepth()
    {
        String value = text("android", "colorDepth");
        // Returning "" when absent lets callers compare, e.g. with COLOR_32_BIT, without a null
        // check.
        return value == null ? "" : value;
    }
}
