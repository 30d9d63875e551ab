package com.adobe.air.validator;

import java.util.ArrayList;

/**
 * iOS extension platform options, namespace 3.5: packaged dependencies.
 */
public class IosExtensionDescriptorValidator35 extends IosExtensionDescriptorValidator34
{
    /** The packagedDependency values of <packagedDependencies>, in order. */
    public ArrayList<String> dependencies()
    {
        // Never null: the list is empty when packagedDependencies is absent or has no entries.
        return texts("packagedDependency", "packagedDependencies");
    }
}
