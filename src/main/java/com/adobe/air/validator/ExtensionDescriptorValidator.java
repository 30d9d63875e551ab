/*
 * Reads a native extension descriptor: checkDocument, which read runs, reports error 103 when id
 * is missing or blank. The accessors walk from the root by local name and give trimmed text, or
 * null when an element is missing.
 */
package com.adobe.air.validator;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Validator of a native extension's extension.xml (every namespace): id is required.
 */
public class ExtensionDescriptorValidator extends DescriptorValidator
{
    @Override
    protected void checkDocument() throws DescriptorValidationException
    {
        require("id");
    }

    public String id()
    {
        return text("id");
    }

    public String versionNumber()
    {
        return text("versionNumber");
    }

    public List<String> platforms()
    {
        List<String> names = new ArrayList<String>();
        // A platform element without a name attribute adds an empty string, since DOM getAttribute
        // returns "" for an absent attribute.
        for (Element e : children(element("platforms"), "platform"))
            names.add(e.getAttribute("name"));
        return names;
    }

    /** A value of the platform's applicationDeployment or deviceDeployment, or null. */
    public String deploymentValue(String platform, String name)
    {
        for (Element e : children(element("platforms"), "platform")) {
            if (e.getAttribute("name").equals(platform)) {
                Element deployment = child(e, "applicationDeployment");
                // applicationDeployment wins when both exist; with neither, child(null, name) and
                // text(null) both give null.
                if (deployment == null)
                    deployment = child(e, "deviceDeployment");
                return text(child(deployment, name));
            }
        }
        return null;
    }
}
