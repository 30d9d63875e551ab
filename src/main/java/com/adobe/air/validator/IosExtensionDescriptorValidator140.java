package com.adobe.air.validator;

/** Placeholder until the descriptors issue lands. */
public class IosExtensionDescriptorValidator140 extends IosExtensionDescriptorValidator130
{

}
