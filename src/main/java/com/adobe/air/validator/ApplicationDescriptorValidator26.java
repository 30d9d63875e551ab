package com.adobe.air.validator;

/** Placeholder until the descriptors issue lands. */
public class ApplicationDescriptorValidator26 extends ApplicationDescriptorValidator25
{
    public String softKeyboardBehavior() { throw new UnsupportedOperationException(); }
    public String iosDisplayMode() { throw new UnsupportedOperationException(); }
}
