package com.adobe.air.nai;

/**
 * Packages applications as Mac application bundles (.app).
 */
public class AppBundlePackager extends NativePackager
{
}
