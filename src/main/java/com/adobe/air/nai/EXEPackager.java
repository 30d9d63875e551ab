package com.adobe.air.nai;

/**
 * Packages applications as Windows installers (.exe).
 */
public class EXEPackager extends NativePackager
{
}
