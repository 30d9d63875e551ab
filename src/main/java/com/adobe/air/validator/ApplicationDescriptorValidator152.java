package com.adobe.air.validator;

/** Placeholder until the descriptors issue lands. */
public class ApplicationDescriptorValidator152 extends ApplicationDescriptorValidator151
{

}
