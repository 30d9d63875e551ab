package com.adobe.air.validator;

/**
 * iOS extension platform options, namespace 3.7: nothing new over the one before.
 */
public class IosExtensionDescriptorValidator37 extends IosExtensionDescriptorValidator36
{
}
