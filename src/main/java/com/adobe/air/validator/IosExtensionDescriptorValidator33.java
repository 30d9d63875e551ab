package com.adobe.air.validator;

/**
 * iOS extension platform options, namespace 3.3: nothing new over the one before.
 */
public class IosExtensionDescriptorValidator33 extends IosExtensionDescriptorValidator32
{
}
