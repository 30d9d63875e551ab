package com.adobe.air.validator;

/** Placeholder until the descriptors issue lands. */
public class ApplicationDescriptorValidator140 extends ApplicationDescriptorValidator130
{

}
