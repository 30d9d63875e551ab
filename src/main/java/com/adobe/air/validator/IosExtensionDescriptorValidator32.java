package com.adobe.air.validator;

/** Placeholder until the descriptors issue lands. */
public class IosExtensionDescriptorValidator32 extends IosExtensionDescriptorValidator31
{

}
