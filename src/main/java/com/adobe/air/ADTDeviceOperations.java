package com.adobe.air;

import java.io.File;
import java.io.IOException;

import com.adobe.argv.UsageError;

/**
 * The operations on a connected device (or simulator) that ADT's device commands run.
 */
public interface ADTDeviceOperations
{
    /**
     * Each operation may end with an IOException or a UsageError instead of completing.
     */
    void listDevices() throws IOException, UsageError;

    void installApplication(File pkg) throws IOException, UsageError;

    void uninstallApplication(String appid) throws IOException, UsageError;

    /** debuggerPort is -1 when no debugger port is to be forwarded. */
    void launchApplication(String appid, int debuggerPort) throws IOException, UsageError;

    /**
     * Returns the version string of the application installed under appid.
     */
    String getApplicationVersion(String appid) throws IOException, UsageError;

    /** pkg is null for the runtime that the SDK holds. */
    void installRuntime(File pkg) throws IOException, UsageError;

    void uninstallRuntime() throws IOException, UsageError;

    /**
     * Returns the version string of the runtime on the device.
     */
    String getRuntimeVersion() throws IOException, UsageError;
}
