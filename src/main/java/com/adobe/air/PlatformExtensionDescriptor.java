/*
 * Adds only constructors to Descriptor, so each subclass supplies just the namespace-to-validator
 * mapping that loading requires.
 */
package com.adobe.air;

import com.adobe.air.validator.DescriptorValidationException;

import java.io.File;
import java.io.InputStream;

/**
 * A native extension's per-platform options file (platform.xml); subclasses name the validators.
 */
public abstract class PlatformExtensionDescriptor extends Descriptor
{
    public PlatformExtensionDescriptor(File descriptorFile, boolean isFinalPass) throws DescriptorValidationException
    {
        // The file is read and parsed during construction.
        super(descriptorFile, isFinalPass);
    }

    public PlatformExtensionDescriptor(InputStream in, boolean isFinalPass, String name) throws DescriptorValidationException
    {
        super(in, isFinalPass, name);
    }
}
