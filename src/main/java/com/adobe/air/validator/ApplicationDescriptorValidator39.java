package com.adobe.air.validator;

/** Placeholder until the descriptors issue lands. */
public class ApplicationDescriptorValidator39 extends ApplicationDescriptorValidator38
{

}
