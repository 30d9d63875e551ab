package com.adobe.air.validator;

/** Placeholder until the descriptors issue lands. */
public class ApplicationDescriptorValidator27 extends ApplicationDescriptorValidator26
{

}
