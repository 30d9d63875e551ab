package com.adobe.air.validator;

/**
 * Application descriptor namespace 1.5.1: nothing new over 1.5.
 */
public class ApplicationDescriptorValidator151 extends ApplicationDescriptorValidator15
{
}
