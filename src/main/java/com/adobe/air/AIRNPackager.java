package com.adobe.air;

/**
 * Packages AIRN files.
 */
public class AIRNPackager extends ApplicationPackager
{
}
