package com.adobe.air.validator;

/**
 * iOS extension platform options, namespace 3.4: nothing new over the one before.
 */
public class IosExtensionDescriptorValidator34 extends IosExtensionDescriptorValidator33
{
}
