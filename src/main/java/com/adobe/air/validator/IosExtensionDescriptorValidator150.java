package com.adobe.air.validator;

/**
 * iOS extension platform options, namespace 15.0: nothing new over the one before.
 */
public class IosExtensionDescriptorValidator150 extends IosExtensionDescriptorValidator140
{
}
