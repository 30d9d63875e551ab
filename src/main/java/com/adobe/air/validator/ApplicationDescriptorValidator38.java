package com.adobe.air.validator;

/**
 * Application descriptor namespace 3.8: nothing new over 3.7.
 */
public class ApplicationDescriptorValidator38 extends ApplicationDescriptorValidator37
{
}
