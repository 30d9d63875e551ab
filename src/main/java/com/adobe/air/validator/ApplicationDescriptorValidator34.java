package com.adobe.air.validator;

/** Placeholder until the descriptors issue lands. */
public class ApplicationDescriptorValidator34 extends ApplicationDescriptorValidator33
{

}
