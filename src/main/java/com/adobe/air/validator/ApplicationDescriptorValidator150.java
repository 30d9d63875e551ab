package com.adobe.air.validator;

/**
 * Application descriptor namespace 15.0: nothing new over 14.0.
 */
public class ApplicationDescriptorValidator150 extends ApplicationDescriptorValidator140
{
}
