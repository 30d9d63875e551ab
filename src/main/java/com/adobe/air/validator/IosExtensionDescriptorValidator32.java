package com.adobe.air.validator;

/**
 * iOS extension platform options, namespace 3.2: nothing new over the one before.
 */
public class IosExtensionDescriptorValidator32 extends IosExtensionDescriptorValidator31
{
}
