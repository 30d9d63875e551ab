package com.adobe.air.validator;

/** Placeholder until the descriptors issue lands. */
public class IosExtensionDescriptorValidator39 extends IosExtensionDescriptorValidator38
{

}
