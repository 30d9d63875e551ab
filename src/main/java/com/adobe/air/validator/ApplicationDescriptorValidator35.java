package com.adobe.air.validator;

/**
 * Application descriptor namespace 3.5: the Android containsVideo flag.
 */
public class ApplicationDescriptorValidator35 extends ApplicationDescriptorValidator34
{
    /**
     * Null when android/containsVideo is absent; any text except "true" (in any case) reads as
     * false.
     */
    public Boolean androidContainsVideo()
    {
        return bool("android", "containsVideo");
    }
}
