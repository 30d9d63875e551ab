package com.adobe.air.nai;

import com.adobe.air.ApplicationDescriptor;
import com.adobe.air.Utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Packages applications as Windows application bundles with the captive runtime: a folder with the
 * signed application, the runtime and the launcher as &lt;filename&gt;.exe, which the native
 * installer tool signs when native signing options are given.
 */
public class WinBundlePackager extends NativePackager
{
    @Override
    protected String getPlatformName()
    {
        return "win";
    }

    @Override
    protected String getExtensionPlatform()
    {
        return "Windows-x86";
    }

    @Override
    public void createPackage() throws IOException, GeneralSecurityException
    {
        File temp = Files.createTempDirectory("adt-nai").toFile();
        try {
            // The application, the runtime and the launcher all share m_output, and the descriptor
            // read here names the launcher.
            ApplicationDescriptor descriptor = unpackPackage(createSignedAIRN(temp), m_output);
            copyDir(getRuntimeDir("air-captive"), m_output);
            File executable = new File(m_output, descriptor.filename() + ".exe");
            copyLauncher("CaptiveAppEntry.exe", executable);
            // Signing runs only with native signing options, after the launcher is copied, as:
            // naip sign <exe> followed by the options.
            if (m_nativeSigningOptions != null) {
                List<String> args = new ArrayList<String>(Arrays.asList("sign", executable.getPath()));
                addNativeSigningOptions(args);
                runTool(args);
            }
        } finally {
            Utils.deleteAll(temp);
        }
    }
}
