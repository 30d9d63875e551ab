package com.adobe.air.validator;

/**
 * iOS extension platform options, namespace 14.0: nothing new over the one before.
 */
public class IosExtensionDescriptorValidator140 extends IosExtensionDescriptorValidator130
{
}
