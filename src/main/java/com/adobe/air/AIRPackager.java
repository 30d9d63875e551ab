package com.adobe.air;

/**
 * Packages AIR and AIRI files.
 */
public class AIRPackager extends ApplicationPackager
{
}
