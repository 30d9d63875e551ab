/*
 * Runs the same actions as the device operations against the simulator, through the shared
 * IOSDeviceOperations.run and its error handling, with the bridge tool in place of idb. options()
 * rebuilds the -device and -sdk options from the current fields on every call, so the setters can
 * be called in any order before an operation. The bridge path must be set before any operation,
 * since it becomes the first word of each command. Runtime operations throw the same error as on a
 * device.
 */
package com.adobe.air.ios;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import com.adobe.air.ADTDeviceOperations;
import com.adobe.argv.UsageError;

/**
 * Operations on the iOS simulator (Mac hosts), run through the simulator bridge:
 * {@code isb [-device <type>] [-sdk <path>] -devices | -install <app|ipa> | -uninstall <appid> |
 * -launch <appid> | -appVersion <appid>}.
 */
public class IOSSimulatorOperations implements ADTDeviceOperations
{
    public void setSimulatorBridgePath(String isb)
    {
        m_isb = isb;
    }

    public void setIOSSimulatorDeviceType(String deviceType)
    {
        m_deviceType = deviceType;
    }

    public void setIOSSimulatorSDK(File sdk)
    {
        m_sdk = sdk;
    }

    public void listDevices() throws IOException
    {
        // Unlike the device listing, this listing also passes the device type and SDK options.
        System.out.print(IOSDeviceOperations.run(m_isb, options(), "-devices"));
    }

    public void installApplication(File pkg) throws IOException, UsageError
    {
        if (pkg == null)
            throw new UsageError("<package> required");
        IOSDeviceOperations.run(m_isb, options(), "-install", pkg.getPath());
    }

    public void uninstallApplication(String appid) throws IOException
    {
        IOSDeviceOperations.run(m_isb, options(), "-uninstall", appid);
    }

    public void launchApplication(String appid, int debuggerPort) throws IOException
    {
        // debuggerPort is not used here either.
        IOSDeviceOperations.run(m_isb, options(), "-launch", appid);
    }

    public String getApplicationVersion(String appid) throws IOException
    {
        return IOSDeviceOperations.run(m_isb, options(), "-appVersion", appid).trim();
    }

    public void installRuntime(File pkg) throws IOException
    {
        throw IOSDeviceOperations.noRuntime();
    }

    public void uninstallRuntime() throws IOException
    {
        throw IOSDeviceOperations.noRuntime();
    }

    public String getRuntimeVersion() throws IOException
    {
        throw IOSDeviceOperations.noRuntime();
    }

    private List<String> options()
    {
        // Returns a new, possibly empty list on each call. For example, with a device type set and
        // no SDK, it gives just -device <type>.
        List<String> options = new ArrayList<String>();
        if (m_deviceType != null) {
            options.add("-device");
            options.add(m_deviceType);
        }
        if (m_sdk != null) {
            options.add("-sdk");
            options.add(m_sdk.getPath());
        }
        return options;
    }

    private String m_isb;
    private String m_deviceType;
    private File m_sdk;
}
