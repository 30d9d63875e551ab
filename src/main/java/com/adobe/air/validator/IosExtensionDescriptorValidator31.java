package com.adobe.air.validator;
import java.util.ArrayList;
/** Placeholder until the descriptors issue lands. */
public class IosExtensionDescriptorValidator31 extends DescriptorValidator
{
    public ArrayList<String> linkerOptions() { throw new UnsupportedOperationException(); }
    public String copyright() { throw new UnsupportedOperationException(); }
    public String sdkVersion() { throw new UnsupportedOperationException(); }
}
