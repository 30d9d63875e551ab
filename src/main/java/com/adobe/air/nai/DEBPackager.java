package com.adobe.air.nai;

/**
 * Packages applications as Debian packages (.deb).
 */
public class DEBPackager extends NativePackager
{
}
