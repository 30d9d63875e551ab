package com.adobe.air.validator;

/** Placeholder until the descriptors issue lands. */
public class IosExtensionDescriptorValidator33 extends IosExtensionDescriptorValidator32
{

}
