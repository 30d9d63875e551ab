/*
 * Maps each device operation onto a single idb run built by the static run, which the simulator
 * operations share. When a handle is set, device() supplies -device <handle>, placed before the
 * action flag and its arguments. Listing devices never passes a handle, while install, uninstall,
 * launch and version queries pass it when set. The three runtime operations always throw, because
 * the runtime is packaged with each application.
 */
package com.adobe.air.ios;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.adobe.air.ADT;
import com.adobe.air.ADTDeviceOperations;
import com.adobe.air.ADTException;
import com.adobe.air.Utils;
import com.adobe.argv.UsageError;

/**
 * Device operations on a connected iOS device, run through the idb tool:
 * {@code idb -devices}, {@code idb [-device <handle>] -install <ipa> | -uninstall <appid> |
 * -launch <appid> | -appVersion <appid>}.
 */
public class IOSDeviceOperations implements ADTDeviceOperations
{
    public void setIDBtoolPath(String idb)
    {
        m_idb = idb;
    }

    public void setDeviceID(String deviceID)
    {
        m_deviceID = deviceID;
    }

    public void listDevices() throws IOException
    {
        System.out.print(run(m_idb, null, "-devices"));
    }

    public void installApplication(File pkg) throws IOException, UsageError
    {
        if (pkg == null)
            throw new UsageError("<package> required");
        run(m_idb, device(), "-install", pkg.getPath());
    }

    public void uninstallApplication(String appid) throws IOException
    {
        run(m_idb, device(), "-uninstall", appid);
    }

    public void launchApplication(String appid, int debuggerPort) throws IOException
    {
        // debuggerPort is not used; idb is only told to launch the app.
        run(m_idb, device(), "-launch", appid);
    }

    public String getApplicationVersion(String appid) throws IOException
    {
        // The version is idb's whole output with surrounding whitespace trimmed.
        return run(m_idb, device(), "-appVersion", appid).trim();
    }

    public void installRuntime(File pkg) throws IOException
    {
        throw noRuntime();
    }

    public void uninstallRuntime() throws IOException
    {
        throw noRuntime();
    }

    public String getRuntimeVersion() throws IOException
    {
        throw noRuntime();
    }

    /**
     * Package-private so that the simulator operations throw this same error.
     */
    static ADTException noRuntime()
    {
        return new ADTException("iOS has no separate runtime: it is packaged with each application", ADT.ERROR_DEVICE_ERROR);
    }

    private List<String> device()
    {
        // null rather than an empty list, so that run adds no options at all.
        return m_deviceID == null ? null : Arrays.asList("-device", m_deviceID);
    }

    /** Runs tool [options] args; a non-zero exit is ERROR_DEVICE_ERROR with the tool's output. */
    static String run(String tool, List<String> options, String... args) throws IOException
    {
        List<String> command = new ArrayList<String>();
        command.add(tool);
        // options are placed before the action flag and may be null.
        if (options != null)
            command.addAll(options);
        command.addAll(Arrays.asList(args));
        return Utils.runTool(null, command, "", ADT.ERROR_DEVICE_ERROR);
    }

    private String m_idb;
    private String m_deviceID;
}
