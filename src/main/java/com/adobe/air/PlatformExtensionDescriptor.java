package com.adobe.air;

import com.adobe.air.validator.DescriptorValidationException;

import java.io.File;
import java.io.InputStream;

/** Placeholder until the descriptors issue lands. */
public abstract class PlatformExtensionDescriptor extends Descriptor
{
    public PlatformExtensionDescriptor(File file, boolean isFinalPass) throws DescriptorValidationException
    {
        super(file, isFinalPass);
    }

    public PlatformExtensionDescriptor(InputStream in, boolean isFinalPass, String name) throws DescriptorValidationException
    {
        super(in, isFinalPass, name);
    }
}
