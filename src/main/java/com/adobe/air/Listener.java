package com.adobe.air;

/**
 * Told of the progress of a long step; handed in by callers that use the packagers as a library.
 */
public interface Listener
{
    void progress(int done, int total);
}
