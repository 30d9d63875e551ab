package com.adobe.air.validator;

/** Placeholder until the descriptors issue lands. */
public class IosExtensionDescriptorValidator36 extends IosExtensionDescriptorValidator35
{

}
