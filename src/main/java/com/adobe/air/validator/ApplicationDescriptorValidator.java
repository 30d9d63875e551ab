package com.adobe.air.validator;

import java.awt.Dimension;
import java.io.File;
import java.io.InputStream;
import java.util.Collection;
import java.util.SortedMap;

/** Placeholder until the descriptors issue lands. */
public abstract class ApplicationDescriptorValidator extends DescriptorValidator
{
    public int getMaximumSWFVersion() { throw new UnsupportedOperationException(); }
    public String getLSMinimumSystemVersion() { throw new UnsupportedOperationException(); }
    public File getRootContentFile(SortedMap<String, File> sources) { throw new UnsupportedOperationException(); }
    public void validateRootContentFile(SortedMap<String, File> sources, boolean allowHTML) throws DescriptorValidationException { throw new UnsupportedOperationException(); }
    public void validateRootContentFile(InputStream content, boolean allowHTML) throws DescriptorValidationException { throw new UnsupportedOperationException(); }
    public void validateImageFiles(SortedMap<String, File> sources, boolean allowCrushedPNG) throws DescriptorValidationException { throw new UnsupportedOperationException(); }
    public void validateImage(InputStream image, String name, boolean allowCrushedPNG) throws DescriptorValidationException { throw new UnsupportedOperationException(); }
    public Dimension getIconDimension(String icon) { throw new UnsupportedOperationException(); }
    public Collection<String> getIcons() { throw new UnsupportedOperationException(); }
}
