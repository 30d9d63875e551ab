package com.adobe.air.ios;

import com.adobe.air.ADTDeviceOperations;

import java.io.File;

/** Placeholder until the device issues land. */
public class IOSSimulatorOperations implements ADTDeviceOperations
{
    public void setSimulatorBridgePath(String path) { }
    public void setIOSSimulatorDeviceType(String type) { }
    public void setIOSSimulatorSDK(File sdk) { }
    public void listDevices() { throw new UnsupportedOperationException(); }
    public void installApplication(File pkg) { throw new UnsupportedOperationException(); }
    public void uninstallApplication(String appid) { throw new UnsupportedOperationException(); }
    public void launchApplication(String appid, int debuggerPort) { throw new UnsupportedOperationException(); }
    public String getApplicationVersion(String appid) { throw new UnsupportedOperationException(); }
    public void installRuntime(File pkg) { throw new UnsupportedOperationException(); }
    public void uninstallRuntime() { throw new UnsupportedOperationException(); }
    public String getRuntimeVersion() { throw new UnsupportedOperationException(); }
}
