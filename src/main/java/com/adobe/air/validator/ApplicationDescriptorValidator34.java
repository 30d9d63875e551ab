package com.adobe.air.validator;

/**
 * Application descriptor namespace 3.4: nothing new over 3.3.
 */
public class ApplicationDescriptorValidator34 extends ApplicationDescriptorValidator33
{
}
