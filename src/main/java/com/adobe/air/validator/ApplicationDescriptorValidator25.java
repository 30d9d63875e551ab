package com.adobe.air.validator;
import java.util.Set;
/** Placeholder until the descriptors issue lands. */
public class ApplicationDescriptorValidator25 extends ApplicationDescriptorValidator20
{
    public String versionNumber() { throw new UnsupportedOperationException(); }
    public String versionLabel() { throw new UnsupportedOperationException(); }
    public String manifestAdditions() { throw new UnsupportedOperationException(); }
    public Set<String> getRequiredExtensions() { throw new UnsupportedOperationException(); }
}
