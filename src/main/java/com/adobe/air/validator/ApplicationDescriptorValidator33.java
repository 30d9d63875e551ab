package com.adobe.air.validator;

/** Placeholder until the descriptors issue lands. */
public class ApplicationDescriptorValidator33 extends ApplicationDescriptorValidator32
{

}
