package com.adobe.air.validator;

/**
 * Application descriptor namespace 3.3: nothing new over 3.2.
 */
public class ApplicationDescriptorValidator33 extends ApplicationDescriptorValidator32
{
}
