package com.adobe.air.validator;

/** Placeholder until the descriptors issue lands. */
public class IosExtensionDescriptorValidator38 extends IosExtensionDescriptorValidator37
{

}
