package com.adobe.air.validator;
import java.util.Set;
/** Placeholder until the descriptors issue lands. */
public class ApplicationDescriptorValidator20 extends ApplicationDescriptorValidator153
{
    public Set<String> supportedProfiles() { throw new UnsupportedOperationException(); }
    public String aspectRatio() { throw new UnsupportedOperationException(); }
    public String renderMode() { throw new UnsupportedOperationException(); }
    public Boolean autoOrients() { throw new UnsupportedOperationException(); }
    public Boolean fullScreen() { throw new UnsupportedOperationException(); }
    public String infoAdditions() { throw new UnsupportedOperationException(); }
}
