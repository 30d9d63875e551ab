package com.adobe.air.validator;

/**
 * iOS extension platform options, namespace 3.9: nothing new over the one before.
 */
public class IosExtensionDescriptorValidator39 extends IosExtensionDescriptorValidator38
{
}
