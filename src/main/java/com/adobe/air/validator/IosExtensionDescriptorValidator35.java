package com.adobe.air.validator;
import java.util.ArrayList;
/** Placeholder until the descriptors issue lands. */
public class IosExtensionDescriptorValidator35 extends IosExtensionDescriptorValidator34
{
    public ArrayList<String> dependencies() { throw new UnsupportedOperationException(); }
}
