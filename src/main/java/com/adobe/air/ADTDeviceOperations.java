package com.adobe.air;

import java.io.File;
import java.io.IOException;

/** Placeholder until the device issues land. */
public interface ADTDeviceOperations
{
    void listDevices() throws IOException;
    void installApplication(File pkg) throws IOException;
    void uninstallApplication(String appid) throws IOException;
    void launchApplication(String appid, int debuggerPort) throws IOException;
    String getApplicationVersion(String appid) throws IOException;
    void installRuntime(File pkg) throws IOException;
    void uninstallRuntime() throws IOException;
    String getRuntimeVersion() throws IOException;
}
