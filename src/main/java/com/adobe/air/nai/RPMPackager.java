package com.adobe.air.nai;

/**
 * Packages applications as RPM packages (.rpm).
 */
public class RPMPackager extends NativePackager
{
}
