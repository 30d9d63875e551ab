/*
 * Drives an attached Android device by building adb command lines. setADBLocation must be called
 * before any operation, because every command starts with that tool's path; setDeviceID optionally
 * pins one device serial. Public operations go through adb, which either prepends -s <serial> or,
 * with no serial set, first lists the devices and refuses when more than one is attached. adb then
 * hands off to run, which executes the tool and turns failure text in its output into an
 * ADTException. Application ids become package names by prefixing air., and version queries scan
 * dumpsys output for versionName.
 */
package com.adobe.air.android;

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
 * Device operations on Android, run through adb. Applications are packages named
 * {@code air.<appid>}; the runtime is the package {@code com.adobe.air}.
 */
public class AndroidDeviceOperations implements ADTDeviceOperations
{
    /**
     * Prefixed to every appid to form the package name, so appid com.example.app is uninstalled,
     * launched and queried as air.com.example.app.
     */
    private static final String APP_PREFIX = "air.";
    private static final String RUNTIME_PACKAGE = "com.adobe.air";

    public void setDeviceID(String deviceID)
    {
        m_deviceID = deviceID;
    }

    public void setADBLocation(File adb)
    {
        m_adb = adb;
    }

    public void listDevices() throws IOException
    {
        // getDevices throws ERROR_NO_DEVICES when nothing usable is attached, so the header is
        // never printed above an empty list.
        List<String> devices = getDevices();
        System.out.println("List of attached devices:");
        for (String device : devices)
            System.out.println(device);
    }

    public void installApplication(File pkg) throws IOException, UsageError
    {
        if (pkg == null)
            throw new UsageError("<package> required");
        // -r lets adb replace an already installed copy instead of refusing because the package
        // exists.
        adb("install", "-r", pkg.getPath());
    }

    public void uninstallApplication(String appid) throws IOException
    {
        adb("uninstall", APP_PREFIX + appid);
    }

    public void launchApplication(String appid, int debuggerPort) throws IOException
    {
        // -1 means no debugger. Otherwise the same port number is forwarded on both sides, e.g.
        // 7936 gives tcp:7936 to tcp:7936, and this happens before the activity starts.
        if (debuggerPort != -1)
            adb("forward", "tcp:" + debuggerPort, "tcp:" + debuggerPort);
        // Starts the component air.<appid>/.AppEntry, the launcher activity that APKPackager
        // writes into the manifest.
        adb("shell", "am", "start", "-n", APP_PREFIX + appid + "/.AppEntry");
    }

    public String getApplicationVersion(String appid) throws IOException
    {
        return getPackageVersion(APP_PREFIX + appid);
    }

    public void installRuntime(File pkg) throws IOException
    {
        if (pkg == null)
            pkg = new File(Utils.getSDKLibDir(), "android" + File.separator + "device" + File.separator + "Runtime.apk");
        adb("install", "-r", pkg.getPath());
    }

    public void uninstallRuntime() throws IOException
    {
        adb("uninstall", RUNTIME_PACKAGE);
    }

    public String getRuntimeVersion() throws IOException
    {
        return getPackageVersion(RUNTIME_PACKAGE);
    }

    private String getPackageVersion(String pkg) throws IOException
    {
        // Returns the trimmed text after the first versionName= found, e.g. a line
        // "versionName=3.1" gives 3.1; output with no such line is reported as the package not
        // being installed.
        for (String line : adb("shell", "dumpsys", "package", pkg).split("\n")) {
            int i = line.indexOf("versionName=");
            if (i != -1)
                return line.substring(i + "versionName=".length()).trim();
        }
        throw new ADTException("Package " + pkg + " is not installed", ADT.ERROR_DEVICE_ERROR);
    }

    /** The serials of the attached devices; none is ERROR_NO_DEVICES. */
    private List<String> getDevices() throws IOException
    {
        List<String> devices = new ArrayList<String>();
        // Calls run directly rather than adb, because adb itself calls getDevices when no serial
        // is set. Only two-column lines whose state is exactly device are kept, so the header line
        // and devices in any other state are skipped.
        for (String line : run(Arrays.asList("devices")).split("\n")) {
            String[] cols = line.trim().split("\\s+");
            if (cols.length == 2 && cols[1].equals("device"))
                devices.add(cols[0]);
        }
        if (devices.isEmpty())
            throw new ADTException("No devices found", ADT.ERROR_NO_DEVICES);
        return devices;
    }

    /** Runs an adb command on the chosen device, or on the only one attached. */
    private String adb(String... command) throws IOException
    {
        List<String> args = new ArrayList<String>();
        // With no serial, more than one device is rejected with a hint naming the device option;
        // zero devices already throws inside getDevices.
        if (m_deviceID == null) {
            if (getDevices().size() > 1)
                throw new ADTException("More than one device attached; choose one with " + ADT.ARG_DEVICE, ADT.ERROR_DEVICE_ERROR);
        } else {
            // -s is placed before the command words because adb reads its global options first.
            args.add("-s");
            args.add(m_deviceID);
        }
        args.addAll(Arrays.asList(command));
        return run(args);
    }

    /** Runs adb; a non-zero exit or a failure in its output is ERROR_DEVICE_ERROR with its text. */
    private String run(List<String> args) throws IOException
    {
        List<String> command = new ArrayList<String>();
        command.add(m_adb.getPath());
        command.addAll(args);
        String out = Utils.runTool(null, command, "", ADT.ERROR_DEVICE_ERROR);
        // The output is searched as well as the exit status, and any of these markers anywhere in
        // it is reported as a device error carrying the trimmed output.
        if (out.contains("Failure") || out.contains("error:") || out.contains("Error:"))
            throw new ADTException(out.trim(), ADT.ERROR_DEVICE_ERROR);
        return out;
    }

    /**
     * null until setDeviceID is called; null means the single attached device is used.
     */
    private String m_deviceID;
    /**
     * Must be set before any command runs, since run takes its path as the first word.
     */
    private File m_adb;
}
