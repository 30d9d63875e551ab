package com.adobe.air.validator;

/** Placeholder until the descriptors issue lands. */
public class ApplicationDescriptorValidator40 extends ApplicationDescriptorValidator39
{

}
