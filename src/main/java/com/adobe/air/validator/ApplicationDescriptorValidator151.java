package com.adobe.air.validator;

/** Placeholder until the descriptors issue lands. */
public class ApplicationDescriptorValidator151 extends ApplicationDescriptorValidator15
{

}
