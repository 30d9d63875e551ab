package com.adobe.air.validator;

/**
 * Application descriptor namespace 1.1: nothing new over 1.0.
 */
public class ApplicationDescriptorValidator11 extends ApplicationDescriptorValidator10
{
}
