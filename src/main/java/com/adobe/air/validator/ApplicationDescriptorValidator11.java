package com.adobe.air.validator;

/** Placeholder until the descriptors issue lands. */
public class ApplicationDescriptorValidator11 extends ApplicationDescriptorValidator10
{

}
