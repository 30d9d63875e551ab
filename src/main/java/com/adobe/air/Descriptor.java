package com.adobe.air;

import com.adobe.air.validator.DescriptorValidationException;
import com.adobe.air.validator.DescriptorValidator;

import java.io.File;
import java.io.InputStream;
import java.util.Map;

import org.w3c.dom.Document;

/** Placeholder until the descriptors issue lands. */
public abstract class Descriptor
{
    public Descriptor(File file, boolean isFinalPass) throws DescriptorValidationException
    {
        throw new UnsupportedOperationException();
    }

    public Descriptor(InputStream in, boolean isFinalPass) throws DescriptorValidationException
    {
        throw new UnsupportedOperationException();
    }

    public Descriptor(InputStream in, boolean isFinalPass, String name) throws DescriptorValidationException
    {
        throw new UnsupportedOperationException();
    }

    protected abstract String getValidatorClassNameFromNamespaceUri(String namespaceUri);

    protected DescriptorValidator getValidator()
    {
        return _validator;
    }

    public byte[] getBytes()
    {
        return _descriptorBytes;
    }

    public void dispatchError(int code) throws DescriptorValidationException
    {
        throw new UnsupportedOperationException();
    }

    public void dispatchError(int code, int line, int col, String[] params) throws DescriptorValidationException
    {
        throw new UnsupportedOperationException();
    }

    public void failIfError() throws DescriptorValidationException
    {
        throw new UnsupportedOperationException();
    }

    protected byte[] _descriptorBytes;
    protected String _descriptorFileName;
    protected Document _document;
    protected DescriptorValidator _validator;
    protected Map<String, String> _localizedNames;
}
