package com.adobe.air.validator;

/**
 * Application descriptor namespace 3.9: nothing new over 3.8.
 */
public class ApplicationDescriptorValidator39 extends ApplicationDescriptorValidator38
{
}
