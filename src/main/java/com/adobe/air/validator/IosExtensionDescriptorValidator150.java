package com.adobe.air.validator;

/** Placeholder until the descriptors issue lands. */
public class IosExtensionDescriptorValidator150 extends IosExtensionDescriptorValidator140
{

}
