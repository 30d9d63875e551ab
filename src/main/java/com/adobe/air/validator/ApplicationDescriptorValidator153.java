package com.adobe.air.validator;

/**
 * Application descriptor namespace 1.5.3: the migration grace period and package-signature time
 * stamps apply from here on.
 */
public class ApplicationDescriptorValidator153 extends ApplicationDescriptorValidator152
{
    @Override
    public boolean migrationGracePeriodInEffect()
    {
        // Namespaces 1.0 to 1.5.2 keep the false from ApplicationDescriptorValidator10.
        return true;
    }

    @Override
    public boolean usePackageSignatureForTimestamps()
    {
        return true;
    }
}
