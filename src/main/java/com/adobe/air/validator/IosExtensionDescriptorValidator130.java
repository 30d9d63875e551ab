package com.adobe.air.validator;

/**
 * iOS extension platform options, namespace 13.0: nothing new over the one before.
 */
public class IosExtensionDescriptorValidator130 extends IosExtensionDescriptorValidator40
{
}
