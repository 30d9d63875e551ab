package com.adobe.air.validator;

/** Placeholder until the descriptors issue lands. */
public class ApplicationDescriptorValidator36 extends ApplicationDescriptorValidator35
{
    public String osxDisplayMode() { throw new UnsupportedOperationException(); }
    public String iosDisplayModeExcludedDevices() { throw new UnsupportedOperationException(); }
}
