package com.adobe.air.validator;

/**
 * Application descriptor namespace 1.5.2: nothing new over 1.5.1.
 */
public class ApplicationDescriptorValidator152 extends ApplicationDescriptorValidator151
{
}
