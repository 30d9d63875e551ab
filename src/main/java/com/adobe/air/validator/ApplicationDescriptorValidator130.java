package com.adobe.air.validator;

/**
 * Application descriptor namespace 13.0: nothing new over 4.0.
 */
public class ApplicationDescriptorValidator130 extends ApplicationDescriptorValidator40
{
}
