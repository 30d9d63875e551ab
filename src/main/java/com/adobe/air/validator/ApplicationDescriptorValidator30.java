package com.adobe.air.validator;

/** Placeholder until the descriptors issue lands. */
public class ApplicationDescriptorValidator30 extends ApplicationDescriptorValidator27
{
    public static final String COLOR_32_BIT = "32bit";
    public String androidColorDepth() { throw new UnsupportedOperationException(); }
}
