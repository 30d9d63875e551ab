package com.adobe.air.validator;

/** Placeholder until the descriptors issue lands. */
public class IosExtensionDescriptorValidator130 extends IosExtensionDescriptorValidator40
{

}
