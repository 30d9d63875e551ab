package com.adobe.air.nai;

/**
 * Packages applications as Mac disk images (.dmg).
 */
public class DMGPackager extends NativePackager
{
}
