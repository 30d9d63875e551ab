package com.adobe.air.nai;

/**
 * Packages applications as Windows application bundles (a folder).
 */
public class WinBundlePackager extends NativePackager
{
}
