/*
 * Drives the jar's iOS device and simulator commands through AndroidDeviceIT.run, adding extra
 * environment variables, against a small package built on the fly. Each call returns the output
 * and also leaves the output and exit code in AndroidDeviceIT.out and AndroidDeviceIT.exit.
 * Assertions must therefore read those fields before the next call replaces them. The simulator
 * test first checks that a non-Mac run is refused, then sets the os name through the environment
 * and follows the app's files under ISB/ in the temporary folder.
 */
package com.adobe.air;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** iOS device and simulator operations through the jar, against the idb and isb stand-ins. */
public class IOSDeviceIT
{
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * This map is the extra environment for each run. JUnit creates a new instance per test, so
     * entries put here by the simulator test do not reach other tests.
     */
    Map<String, String> env = new HashMap<String, String>();

    String adt(String... args) throws Exception
    {
        return AndroidDeviceIT.run(tmp, env, args);
    }

    String ipa() throws Exception
    {
        // The package holds a single Info.plist under Payload/Hello.app, which is all the install
        // and version lookups read.
        File ipa = tmp.newFile("hello.ipa");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(ipa))) {
            zip.putNextEntry(new ZipEntry("Payload/Hello.app/Info.plist"));
            // CFBundleIdentifier and CFBundleVersion are what the later commands check: the app id
            // com.example.hello and the version 1.2.3.
            zip.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\"><dict>"
                    + "<key>CFBundleIdentifier</key><string>com.example.hello</string>"
                    + "<key>CFBundleVersion</key><string>1.2.3</string></dict></plist>").getBytes(StandardCharsets.UTF_8));
        }
        return ipa.getPath();
    }

    @Test
    public void deviceInstallVersionUninstall() throws Exception
    {
        assertTrue(adt("-devices", "-platform", "ios").contains("Stand-in iPhone"));
        adt("-installApp", "-platform", "ios", "-package", ipa());
        assertEquals(AndroidDeviceIT.out, 0, AndroidDeviceIT.exit);
        // -device 1 selects the first listed device. After the uninstall, the same lookup exits
        // 14.
        assertEquals("1.2.3", adt("-appVersion", "-platform", "ios", "-device", "1", "-appid", "com.example.hello").trim());
        adt("-launchApp", "-platform", "ios", "-appid", "com.example.hello");
        assertEquals(0, AndroidDeviceIT.exit);
        adt("-uninstallApp", "-platform", "ios", "-appid", "com.example.hello");
        assertEquals(0, AndroidDeviceIT.exit);
        adt("-appVersion", "-platform", "ios", "-appid", "com.example.hello");
        assertEquals(14, AndroidDeviceIT.exit);
    }

    @Test
    public void simulator() throws Exception
    {
        String ipa = ipa(), sdk = tmp.newFolder("sim.sdk").getPath();
        adt("-installApp", "-platform", "ios", "-device", "ios-simulator", "-package", ipa);
        // Without a Mac os name the simulator is refused with exit 2.
        assertTrue(AndroidDeviceIT.out.contains("only supported on mac") && AndroidDeviceIT.exit == 2);
        // The child JVM reads JAVA_TOOL_OPTIONS at startup, and the quotes keep the space in Mac
        // OS X from splitting the option in two.
        env.put("JAVA_TOOL_OPTIONS", "\"-Dos.name=Mac OS X\"");
        // The device name is also the folder under ISB/ where the installed app's file appears.
        env.put("AIR_IOS_SIMULATOR_DEVICE", "iPhone 6");
        adt("-installApp", "-platform", "ios", "-device", "ios-simulator", "-platformsdk", sdk, "-package", ipa);
        assertEquals(AndroidDeviceIT.out, 0, AndroidDeviceIT.exit);
        // Installing leaves a file named by the app id under ISB/<device>, and the uninstall below
        // must remove it.
        assertTrue(new File(tmp.getRoot(), "ISB/iPhone 6/com.example.hello").isFile());
        assertTrue(adt("-appVersion", "-platform", "ios", "-device", "ios-simulator", "-appid", "com.example.hello").contains("1.2.3"));
        adt("-launchApp", "-platform", "ios", "-device", "ios-simulator", "-appid", "com.example.hello");
        assertEquals(0, AndroidDeviceIT.exit);
        adt("-uninstallApp", "-platform", "ios", "-device", "ios-simulator", "-appid", "com.example.hello");
        assertEquals(0, AndroidDeviceIT.exit);
        assertFalse(new File(tmp.getRoot(), "ISB/iPhone 6/com.example.hello").exists());
    }

    @Test
    public void mistakes() throws Exception
    {
        // A missing -appid or -package is a usage error with exit 2.
        adt("-launchApp", "-platform", "ios");
        assertEquals(2, AndroidDeviceIT.exit);
        adt("-installApp", "-platform", "ios");
        assertEquals(2, AndroidDeviceIT.exit);
        adt("-launchApp", "-platform", "ios", "-appid", "com.example.none");
        assertTrue(AndroidDeviceIT.out.contains("com.example.none is not installed") && AndroidDeviceIT.exit == 14);
        // iOS has no separate runtime, so each runtime command exits 14 with that message.
        for (String op : new String[] { "-installRuntime", "-uninstallRuntime", "-runtimeVersion" }) {
            adt(op, "-platform", "ios");
            assertTrue(AndroidDeviceIT.out.contains("no separate runtime") && AndroidDeviceIT.exit == 14);
        }
    }
}
