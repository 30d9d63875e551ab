package com.adobe.air.validator;

/** Placeholder until the descriptors issue lands. */
public class IosExtensionDescriptorValidator34 extends IosExtensionDescriptorValidator33
{

}
