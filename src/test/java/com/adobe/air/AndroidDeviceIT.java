package com.adobe.air;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Android device operations through the jar, against the adb stand-in. */
public class AndroidDeviceIT
{
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    static final String JAR = new File("stubs/sdk/lib/adt.jar").getAbsolutePath();
    /** The last run's exit code and output (stdout and stderr). */
    static int exit;
    static String out;
    Map<String, String> env = new HashMap<String, String>();

    /** Runs adt with the stand-ins' state in the temp folder; keeps exit code and output. */
    static String run(TemporaryFolder tmp, Map<String, String> env, String... args) throws Exception
    {
        List<String> cmd = new ArrayList<String>(Arrays.asList("java", "-jar", JAR));
        cmd.addAll(Arrays.asList(args));
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
        for (String v : new String[] { "ADB", "IDB", "ISB" })
            pb.environment().put(v + "_STANDIN_HOME", new File(tmp.getRoot(), v).getPath());
        // Both variables are dropped from the inherited environment so only the env map can set
        // the device list and no outer JVM options leak in.
        pb.environment().remove("ADB_STANDIN_DEVICES");
        pb.environment().remove("JAVA_TOOL_OPTIONS");
        // Applied after the removals, so a test's entries take effect.
        pb.environment().putAll(env);
        Process p = pb.start();
        out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        exit = p.waitFor();
        return out;
    }

    String adt(String... args) throws Exception
    {
        return run(tmp, env, args);
    }

    File apk(String pkg, String version) throws Exception
    {
        // Each call uses a fresh folder, so two APKs never share a manifest or output path.
        File dir = tmp.newFolder();
        File manifest = new File(dir, "AndroidManifest.xml"), apk = new File(dir, pkg + ".apk");
        Files.writeString(manifest.toPath(), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\""
                + pkg + "\" android:versionCode=\"1\" android:versionName=\"" + version + "\"/>");
        // aapt must be on the PATH and the framework resource APK must exist at this path; its
        // output goes straight to the test's console.
        Process p = new ProcessBuilder("aapt", "package", "-M", manifest.getPath(), "-I",
                "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath()).inheritIO().start();
        assertEquals(0, p.waitFor());
        return apk;
    }

    String log() throws Exception
    {
        return Files.readString(new File(tmp.getRoot(), "ADB/log").toPath());
    }

    @Test
    public void installVersionLaunchUninstall() throws Exception
    {
        String hello = apk("air.com.example.hello", "1.2.3").getPath();
        assertTrue(adt("-devices", "-platform", "android").contains("emulator-5554"));
        adt("-installApp", "-platform", "android", "-package", hello);
        assertEquals(out, 0, exit);
        // The appid is given without the air. prefix that the installed package name carries.
        assertEquals("1.2.3", adt("-appVersion", "-platform", "android", "-appid", "com.example.hello").trim());
        adt("-launchApp", "-platform", "android", "-appid", "com.example.hello");
        assertEquals(out, 0, exit);
        assertTrue(log().contains("am start -n air.com.example.hello/.AppEntry"));
        adt("-launchApp", "-platform", "android", "-device", "emulator-5554", "-debuggerPort", "7936", "-appid", "com.example.hello");
        // The port forward must be logged immediately before the launch on the named device.
        assertTrue(log().contains("forward tcp:7936 tcp:7936\nemulator-5554 am start"));
        adt("-uninstallApp", "-platform", "android", "-appid", "com.example.hello");
        assertEquals(out, 0, exit);
        adt("-appVersion", "-platform", "android", "-appid", "com.example.hello");
        // Once the app is uninstalled, asking for its version must exit 14.
        assertEquals(14, exit);
    }

    @Test
    public void runtimeOperations() throws Exception
    {
        adt("-installRuntime", "-platform", "android");
        assertEquals(out, 0, exit);
        // Without -package, installRuntime must leave runtime version 15.0.0.249.
        assertEquals("15.0.0.249", adt("-runtimeVersion", "-platform", "android").trim());
        // A runtime APK named com.adobe.air with versionName 16.0 must replace it.
        adt("-installRuntime", "-platform", "android", "-package", apk("com.adobe.air", "16.0").getPath());
        assertEquals("16.0", adt("-runtimeVersion", "-platform", "android").trim());
        adt("-uninstallRuntime", "-platform", "android");
        assertEquals(out, 0, exit);
        adt("-runtimeVersion", "-platform", "android");
        assertEquals(14, exit);
    }

    @Test
    public void mistakes() throws Exception
    {
        File sdk = tmp.newFolder("sdk");
        assertTrue(new File(sdk, "platform-tools").mkdir());
        adt("-devices", "-platform", "android", "-platformsdk", sdk.getPath());
        // An SDK folder holding only an empty platform-tools must be rejected with exit 2.
        assertTrue(out.contains("does not point to a valid Android SDK") && exit == 2);
        Files.createSymbolicLink(new File(sdk, "platform-tools/adb").toPath(), new File("stubs/sdk/lib/android/bin/adb").getAbsoluteFile().toPath());
        assertTrue(adt("-devices", "-platform", "android", "-platformsdk", sdk.getPath()).contains("emulator-5554"));
        adt("-uninstallApp", "-platform", "android");
        assertEquals(2, exit);
        adt("-installApp", "-platform", "android");
        assertEquals(2, exit);
        adt("-devices", "-platform", "windows");
        assertEquals(2, exit);
        // 70000 lies above 65535, the highest TCP port.
        adt("-launchApp", "-platform", "android", "-debuggerPort", "70000", "-appid", "a");
        assertEquals(2, exit);
        env.put("ADB_STANDIN_DEVICES", "");
        adt("-devices", "-platform", "android");
        assertEquals(15, exit);
        env.put("ADB_STANDIN_DEVICES", "emulator-5554 emulator-5556");
        adt("-runtimeVersion", "-platform", "android");
        // With two devices listed and no -device, the output must mention -device and the exit
        // must be 14.
        assertTrue(out.contains("-device") && exit == 14);
        adt("-installRuntime", "-platform", "android", "-device", "emulator-5556");
        assertEquals(out, 0, exit);
        adt("-runtimeVersion", "-platform", "android", "-device", "nosuch");
        assertTrue(out.contains("not found") && exit == 14);
    }
}
