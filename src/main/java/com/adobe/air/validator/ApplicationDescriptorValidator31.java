package com.adobe.air.validator;

/**
 * Application descriptor namespace 3.1: the iPhone Entitlements.
 */
public class ApplicationDescriptorValidator31 extends ApplicationDescriptorValidator30
{
    public String iosEntitlements()
    {
        // This is null when the element is absent, like the other text reads.
        return text("iPhone", "Entitlements");
    }
}
