package com.adobe.air.ipa;

import com.adobe.air.PlatformExtensionDescriptor;
import com.adobe.air.validator.DescriptorValidationException;
import com.adobe.air.validator.IosExtensionDescriptorValidator31;
import com.adobe.air.validator.IosExtensionDescriptorValidator35;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class IosExtensionDescriptor extends PlatformExtensionDescriptor {
	private static final String NAMESPACE_3_1 = "http://ns.adobe.com/air/extension/3.1";
	private static final String NAMESPACE_3_2 = "http://ns.adobe.com/air/extension/3.2";
    private static final String NAMESPACE_3_3 = "http://ns.adobe.com/air/extension/3.3";
    private static final String NAMESPACE_3_4 = "http://ns.adobe.com/air/extension/3.4";
    private static final String NAMESPACE_3_5 = "http://ns.adobe.com/air/extension/3.5";
    private static final String NAMESPACE_3_6 = "http://ns.adobe.com/air/extension/3.6";
    private static final String NAMESPACE_3_7 = "http://ns.adobe.com/air/extension/3.7";
    private static final String NAMESPACE_3_8 = "http://ns.adobe.com/air/extension/3.8";
    private static final String NAMESPACE_3_9 = "http://ns.adobe.com/air/extension/3.9";
    private static final String NAMESPACE_4_0 = "http://ns.adobe.com/air/extension/4.0";
    private static final String NAMESPACE_13_0 = "http://ns.adobe.com/air/extension/13.0";
    private static final String NAMESPACE_14_0 = "http://ns.adobe.com/air/extension/14.0";
    private static final String NAMESPACE_15_0 = "http://ns.adobe.com/air/extension/15.0";
	
    /**
     * Shared across all instances and wrapped as unmodifiable after the static block fills it, so
     * the namespace-to-validator table cannot change once the class is initialized.
     */
    private static final Map<String, String> NAMESPACE_CLASSNAMES;
    
    static {
        Map<String, String> tempMap = new HashMap<String, String>();
        tempMap.put(NAMESPACE_3_1, "com.adobe.air.validator.IosExtensionDescriptorValidator31");
        tempMap.put(NAMESPACE_3_2, "com.adobe.air.validator.IosExtensionDescriptorValidator32");
        tempMap.put(NAMESPACE_3_3, "com.adobe.air.validator.IosExtensionDescriptorValidator33");
        tempMap.put(NAMESPACE_3_4, "com.adobe.air.validator.IosExtensionDescriptorValidator34");
        tempMap.put(NAMESPACE_3_5, "com.adobe.air.validator.IosExtensionDescriptorValidator35");
        tempMap.put(NAMESPACE_3_6, "com.adobe.air.validator.IosExtensionDescriptorValidator36");
        tempMap.put(NAMESPACE_3_7, "com.adobe.air.validator.IosExtensionDescriptorValidator37");
        tempMap.put(NAMESPACE_3_8, "com.adobe.air.validator.IosExtensionDescriptorValidator38");
        tempMap.put(NAMESPACE_3_9, "com.adobe.air.validator.IosExtensionDescriptorValidator39");
        tempMap.put(NAMESPACE_4_0, "com.adobe.air.validator.IosExtensionDescriptorValidator40");
        tempMap.put(NAMESPACE_13_0, "com.adobe.air.validator.IosExtensionDescriptorValidator130");
        tempMap.put(NAMESPACE_14_0, "com.adobe.air.validator.IosExtensionDescriptorValidator140");
        tempMap.put(NAMESPACE_15_0, "com.adobe.air.validator.IosExtensionDescriptorValidator150");
        NAMESPACE_CLASSNAMES = Collections.unmodifiableMap(tempMap);
    }

	/**
	 * Equivalent to the two-argument constructor with validate set to true.
	 */
	public IosExtensionDescriptor(File descriptorFile) throws DescriptorValidationException {
		super(descriptorFile, true);
	}

    public IosExtensionDescriptor(File descriptorFile, boolean validate) throws DescriptorValidationException {
        super(descriptorFile, validate);
    }

    /**
     * The name is handed to the superclass alongside the stream.
     */
    public IosExtensionDescriptor(InputStream in, boolean validate, String name) throws DescriptorValidationException {
        super(in, validate, name);
    }

    /**
     * Requires _validator to be an IosExtensionDescriptorValidator31 or a subtype; otherwise the
     * cast throws ClassCastException.
     */
    public ArrayList<String> linkerOptions() {
		return ((IosExtensionDescriptorValidator31) _validator).linkerOptions();
	}
    
    /**
     * Unlike the other accessors this checks the type first, returning null instead of throwing
     * when _validator is not an IosExtensionDescriptorValidator35, so callers must handle a null
     * list.
     */
    public ArrayList<String> dependencies() {
    	if (_validator instanceof IosExtensionDescriptorValidator35) {
    		return ((IosExtensionDescriptorValidator35) _validator).dependencies();
    	} else {
    		return null;
    	}
    }
    
    /**
     * Same cast requirement as linkerOptions.
     */
    public String copyright() {
    	return ((IosExtensionDescriptorValidator31) _validator).copyright();
    }
    
    public String sdkVersion() {
        return ((IosExtensionDescriptorValidator31) _validator).sdkVersion();
    }
    
    @Override
    protected String getValidatorClassNameFromNamespaceUri(String namespaceUri) {
        // Exact string match on the URI, so a namespace missing from the table, or one differing
        // only by a trailing slash, yields null.
        return NAMESPACE_CLASSNAMES.get(namespaceUri);
    }
}
