package com.adobe.air.validator;

/** Placeholder until the descriptors issue lands. */
public class ApplicationDescriptorValidator130 extends ApplicationDescriptorValidator40
{

}
