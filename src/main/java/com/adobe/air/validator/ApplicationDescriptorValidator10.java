package com.adobe.air.validator;
import java.util.Map;
/** Placeholder until the descriptors issue lands. */
public class ApplicationDescriptorValidator10 extends ApplicationDescriptorValidator
{
    public String id() { throw new UnsupportedOperationException(); }
    public String filename() { throw new UnsupportedOperationException(); }
    public String name() { throw new UnsupportedOperationException(); }
    public String version() { throw new UnsupportedOperationException(); }
    public String copyright() { throw new UnsupportedOperationException(); }
    public String initialWindowTitle() { throw new UnsupportedOperationException(); }
    public String initialContent() { throw new UnsupportedOperationException(); }
    public Boolean visible() { throw new UnsupportedOperationException(); }
    public Map<Integer, String> appIcons() { throw new UnsupportedOperationException(); }
    public boolean allowBrowserInvocation() { throw new UnsupportedOperationException(); }
}
