package com.adobe.air.validator;

/** Placeholder until the descriptors issue lands. */
public class ApplicationDescriptorValidator38 extends ApplicationDescriptorValidator37
{

}
