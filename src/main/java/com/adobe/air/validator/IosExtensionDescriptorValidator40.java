package com.adobe.air.validator;

/**
 * iOS extension platform options, namespace 4.0: nothing new over the one before.
 */
public class IosExtensionDescriptorValidator40 extends IosExtensionDescriptorValidator39
{
}
