package com.adobe.air.validator;

/**
 * Application descriptor namespace 4.0: nothing new over 3.9.
 */
public class ApplicationDescriptorValidator40 extends ApplicationDescriptorValidator39
{
}
