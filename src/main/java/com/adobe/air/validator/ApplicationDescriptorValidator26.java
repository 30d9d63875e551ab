package com.adobe.air.validator;

/**
 * Application descriptor namespace 2.6: soft keyboard behavior and the iPhone display resolution.
 */
public class ApplicationDescriptorValidator26 extends ApplicationDescriptorValidator25
{
    public String softKeyboardBehavior()
    {
        return text("initialWindow", "softKeyboardBehavior");
    }

    public String iosDisplayMode()
    {
        // This reads requestedDisplayResolution; the method name differs from the element name.
        return text("iPhone", "requestedDisplayResolution");
    }
}
