package com.adobe.air.android;

import com.adobe.air.ADTDeviceOperations;

import java.io.File;

/** Placeholder until the device issues land. */
public class AndroidDeviceOperations implements ADTDeviceOperations
{
    public void setDeviceID(String id) { }
    public void setADBLocation(File adb) { }
    public void listDevices() { throw new UnsupportedOperationException(); }
    public void installApplication(File pkg) { throw new UnsupportedOperationException(); }
    public void uninstallApplication(String appid) { throw new UnsupportedOperationException(); }
    public void launchApplication(String appid, int debuggerPort) { throw new UnsupportedOperationException(); }
    public String getApplicationVersion(String appid) { throw new UnsupportedOperationException(); }
    public void installRuntime(File pkg) { throw new UnsupportedOperationException(); }
    public void uninstallRuntime() { throw new UnsupportedOperationException(); }
    public String getRuntimeVersion() { throw new UnsupportedOperationException(); }
}
