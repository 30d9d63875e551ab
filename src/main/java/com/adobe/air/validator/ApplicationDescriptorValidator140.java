package com.adobe.air.validator;

/**
 * Application descriptor namespace 14.0: nothing new over 13.0.
 */
public class ApplicationDescriptorValidator140 extends ApplicationDescriptorValidator130
{
}
