/*
 * Builds a Mac .app bundle folder around the captive runtime instead of calling the native
 * installer tool. createPackage signs an AIRN in a temporary folder and unpacks it into
 * Contents/Resources to get the descriptor. It then copies the runtime and launcher and writes
 * Info.plist from that descriptor. The launcher's file name and CFBundleExecutable both come from
 * descriptor.filename(), so they match.
 */
package com.adobe.air.nai;

import com.adobe.air.ApplicationDescriptor;
import com.adobe.air.Utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;

/**
 * Packages applications as Mac application bundles (.app) with the captive runtime:
 * Contents/MacOS/&lt;filename&gt; (the launcher), Contents/Frameworks (the runtime),
 * Contents/Resources (the signed application) and Contents/Info.plist.
 */
public class AppBundlePackager extends NativePackager
{
    @Override
    protected String getPlatformName()
    {
        // Selects the mac subfolder of runtimes/air-captive in getRuntimeDir, unless a runtime
        // folder was set.
        return "mac";
    }

    @Override
    protected String getExtensionPlatform()
    {
        // Handed to the inner AIRN packager of createSignedAIRN through its getExtensionPlatform
        // override.
        return "MacOS-x86";
    }

    @Override
    public void createPackage() throws IOException, GeneralSecurityException
    {
        // The folder only holds the intermediate AIRN; the finally block deletes it whether or not
        // packaging succeeds.
        File temp = Files.createTempDirectory("adt-nai").toFile();
        try {
            File contents = new File(m_output, "Contents");
            // Unpacking must come first: the descriptor is read from the unpacked
            // META-INF/AIR/application.xml, and the launcher path and Info.plist depend on it.
            ApplicationDescriptor descriptor = unpackPackage(createSignedAIRN(temp), new File(contents, "Resources"));
            copyDir(getRuntimeDir("air-captive"), new File(contents, "Frameworks"));
            copyLauncher("CaptiveAppEntry", new File(contents, "MacOS" + File.separator + descriptor.filename()));
            Files.write(new File(contents, "Info.plist").toPath(), infoPlist(descriptor).getBytes(StandardCharsets.UTF_8));
        } finally {
            Utils.deleteAll(temp);
        }
    }

    private static String infoPlist(ApplicationDescriptor descriptor)
    {
        // Entries whose value is null are left out of the plist rather than written empty.
        String[][] entries = { { "CFBundleExecutable", descriptor.filename() }, { "CFBundleIdentifier", descriptor.id() },
                { "CFBundleName", descriptor.name() }, { "CFBundlePackageType", "APPL" },
                { "CFBundleInfoDictionaryVersion", "6.0" }, { "CFBundleShortVersionString", descriptor.versionLabel() },
                { "CFBundleVersion", descriptor.versionNumber() }, { "LSMinimumSystemVersion", descriptor.getLSMinimumSystemVersion() } };
        StringBuilder plist = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n"
                + "<plist version=\"1.0\">\n<dict>\n");
        for (String[] entry : entries) {
            // & is replaced first so the &lt; and &gt; made next are not escaped again; "A & B"
            // becomes "A &amp; B".
            if (entry[1] != null)
                plist.append("\t<key>").append(entry[0]).append("</key>\n\t<string>")
                     .append(entry[1].replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")).append("</string>\n");
        }
        return plist.append("</dict>\n</plist>\n").toString();
    }
}
