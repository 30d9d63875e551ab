package com.adobe.air.validator;

/** Placeholder until the descriptors issue lands. */
public class ApplicationDescriptorValidator15 extends ApplicationDescriptorValidator11
{

}
