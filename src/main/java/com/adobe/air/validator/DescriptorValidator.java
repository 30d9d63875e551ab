package com.adobe.air.validator;

/** Placeholder until the descriptors issue lands. */
public class DescriptorValidator
{
    public boolean migrationGracePeriodInEffect() { throw new UnsupportedOperationException(); }
    public boolean usePackageSignatureForTimestamps() { throw new UnsupportedOperationException(); }
}
