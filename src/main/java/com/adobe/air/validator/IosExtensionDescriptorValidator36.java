package com.adobe.air.validator;

/**
 * iOS extension platform options, namespace 3.6: nothing new over the one before.
 */
public class IosExtensionDescriptorValidator36 extends IosExtensionDescriptorValidator35
{
}
