package com.adobe.air;

import java.io.IOException;
import java.security.GeneralSecurityException;

/**
 * Packages AIRN files: signed from a descriptor or an AIRI; from an AIR input, the AIR's own
 * signature is kept.
 */
public class AIRNPackager extends ApplicationPackager
{
    /** As air, with extensions allowed from namespace 3.0. */
    @Override
    public ApplicationDescriptor.ValidationParams getValidationParams(ApplicationDescriptor descriptor)
    {
        ApplicationDescriptor.ValidationParams params = super.getValidationParams(descriptor);
        // As for air, except that the namespace from which extensions are allowed is 3.0.
        params.minimumNamespaceForExtensions = ApplicationDescriptor.NAMESPACE_3_0;
        return params;
    }

    @Override
    public void createPackage() throws IOException, GeneralSecurityException
    {
        // Signs only when built from a descriptor or an AIRI. From an AIR input it stays unsigned,
        // and writePackage copies the AIR's own signature.
        writePackage(new AIROutputStream(), ADT.MIMETYPE_AIRN, m_airFile == null);
    }
}
