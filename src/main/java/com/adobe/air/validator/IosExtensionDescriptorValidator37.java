package com.adobe.air.validator;

/** Placeholder until the descriptors issue lands. */
public class IosExtensionDescriptorValidator37 extends IosExtensionDescriptorValidator36
{

}
