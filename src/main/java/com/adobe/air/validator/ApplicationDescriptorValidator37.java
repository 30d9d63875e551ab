package com.adobe.air.validator;
import java.io.File;
import java.util.HashSet;
import java.util.SortedMap;
/** Placeholder until the descriptors issue lands. */
public class ApplicationDescriptorValidator37 extends ApplicationDescriptorValidator36
{
    public String iosRenderModeCPUDevices() { throw new UnsupportedOperationException(); }
    public HashSet<String> externalSwfs() { throw new UnsupportedOperationException(); }
    public void validateExternalSwfs(SortedMap<String, File> sources) throws DescriptorValidationException { throw new UnsupportedOperationException(); }
}
