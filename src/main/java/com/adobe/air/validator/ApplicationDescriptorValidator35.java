package com.adobe.air.validator;

/** Placeholder until the descriptors issue lands. */
public class ApplicationDescriptorValidator35 extends ApplicationDescriptorValidator34
{
    public Boolean androidContainsVideo() { throw new UnsupportedOperationException(); }
}
