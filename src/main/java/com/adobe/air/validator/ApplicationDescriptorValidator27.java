package com.adobe.air.validator;

/**
 * Application descriptor namespace 2.7: nothing new over 2.6.
 */
public class ApplicationDescriptorValidator27 extends ApplicationDescriptorValidator26
{
}
