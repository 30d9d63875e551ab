package com.adobe.air.validator;

/**
 * iOS extension platform options, namespace 3.8: nothing new over the one before.
 */
public class IosExtensionDescriptorValidator38 extends IosExtensionDescriptorValidator37
{
}
