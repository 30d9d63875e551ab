/*
 * Loads an extension descriptor through the shared Descriptor path and answers every accessor by
 * delegating to ExtensionDescriptorValidator, the only validator its namespace mapping returns.
 */
package com.adobe.air;

import com.adobe.air.validator.DescriptorValidationException;
import com.adobe.air.validator.ExtensionDescriptorValidator;

import java.io.File;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

/**
 * A native extension's own descriptor (extension.xml): id, version and the platforms with their
 * native library, initializer and finalizer.
 */
public class ExtensionDescriptor extends Descriptor
{
    private static final String NAMESPACE_PREFIX = "http://ns.adobe.com/air/extension/";
    /**
     * Each version is matched exactly against the text after the prefix: "3.5" is accepted, but
     * "3.10" and "3.5.1" are not.
     */
    private static final List<String> VERSIONS = Arrays.asList(
        "2.5", "3.0", "3.1", "3.2", "3.3", "3.4", "3.5", "3.6", "3.7", "3.8", "3.9", "4.0", "13.0", "14.0", "15.0");

    public ExtensionDescriptor(File descriptorFile, boolean isFinalPass) throws DescriptorValidationException
    {
        super(descriptorFile, isFinalPass);
    }

    public ExtensionDescriptor(InputStream in, boolean isFinalPass, String name) throws DescriptorValidationException
    {
        super(in, isFinalPass, name);
    }

    public String id()
    {
        // The accessors cast the validator created during loading, so they rely on loading having
        // found an accepted namespace.
        return validator().id();
    }

    public String versionNumber()
    {
        return validator().versionNumber();
    }

    /** The platform names, in descriptor order. */
    public List<String> platforms()
    {
        return validator().platforms();
    }

    public String nativeLibrary(String platform)
    {
        // The value is looked up by the given platform name and the element name passed here.
        return validator().deploymentValue(platform, "nativeLibrary");
    }

    public String initializer(String platform)
    {
        return validator().deploymentValue(platform, "initializer");
    }

    public String finalizer(String platform)
    {
        return validator().deploymentValue(platform, "finalizer");
    }

    private ExtensionDescriptorValidator validator()
    {
        return (ExtensionDescriptorValidator) _validator;
    }

    @Override
    protected String getValidatorClassNameFromNamespaceUri(String namespaceUri)
    {
        // The prefix followed by a listed version maps to the extension validator. A missing
        // namespace, another prefix or an unlisted version returns null, which Descriptor reports
        // as error 102.
        if (namespaceUri != null && namespaceUri.startsWith(NAMESPACE_PREFIX)
                && VERSIONS.contains(namespaceUri.substring(NAMESPACE_PREFIX.length())))
            return ExtensionDescriptorValidator.class.getName();
        return null;
    }
}
