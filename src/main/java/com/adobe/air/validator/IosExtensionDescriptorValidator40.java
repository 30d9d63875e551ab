package com.adobe.air.validator;

/** Placeholder until the descriptors issue lands. */
public class IosExtensionDescriptorValidator40 extends IosExtensionDescriptorValidator39
{

}
