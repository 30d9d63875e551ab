package com.adobe.air.validator;

import java.util.ArrayList;

/**
 * iOS extension platform options (platform.xml), namespace 3.1: linker options, copyright and
 * SDK version.
 */
public class IosExtensionDescriptorValidator31 extends DescriptorValidator
{
    /** The option values of <linkerOptions>, in order. */
    public ArrayList<String> linkerOptions()
    {
        // Empty list when linkerOptions is absent; an empty option element adds "".
        return texts("option", "linkerOptions");
    }

    public String copyright()
    {
        return text("copyright");
    }

    public String sdkVersion()
    {
        return text("sdkVersion");
    }
}
