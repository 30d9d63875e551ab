package com.adobe.air.validator;

/** Placeholder until the descriptors issue lands. */
public class ApplicationDescriptorValidator153 extends ApplicationDescriptorValidator152
{

}
