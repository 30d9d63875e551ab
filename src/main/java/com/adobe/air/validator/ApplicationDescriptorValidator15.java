package com.adobe.air.validator;

/**
 * Application descriptor namespace 1.5: nothing new over 1.1.
 */
public class ApplicationDescriptorValidator15 extends ApplicationDescriptorValidator11
{
}
