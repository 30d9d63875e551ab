package com.adobe.air.validator;
import java.util.List;
/** Placeholder until the descriptors issue lands. */
public class ApplicationDescriptorValidator32 extends ApplicationDescriptorValidator31
{
    public Boolean depthAndStencil() { throw new UnsupportedOperationException(); }
    public List<String> supportedLanguages() { throw new UnsupportedOperationException(); }
}
