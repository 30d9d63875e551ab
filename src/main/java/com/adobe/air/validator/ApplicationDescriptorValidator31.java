package com.adobe.air.validator;

/** Placeholder until the descriptors issue lands. */
public class ApplicationDescriptorValidator31 extends ApplicationDescriptorValidator30
{
    public String iosEntitlements() { throw new UnsupportedOperationException(); }
}
