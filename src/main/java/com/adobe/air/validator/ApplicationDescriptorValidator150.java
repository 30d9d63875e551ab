package com.adobe.air.validator;

/** Placeholder until the descriptors issue lands. */
public class ApplicationDescriptorValidator150 extends ApplicationDescriptorValidator140
{

}
