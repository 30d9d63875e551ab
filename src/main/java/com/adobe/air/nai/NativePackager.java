package com.adobe.air.nai;

import com.adobe.air.ADT;
import com.adobe.air.AIRNPackager;
import com.adobe.air.ApplicationDescriptor;
import com.adobe.air.ApplicationPackager;
import com.adobe.air.SDKDamagedException;
import com.adobe.air.Utils;
import com.adobe.ucf.UCF;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;

/**
 * Base of the desktop native installer and bundle packagers: makes a signed AIRN of the
 * application in a temporary folder (with the migration signature when one is set) and hands it,
 * with the runtime folder, to the SDK's native installer tool.
 */
public abstract class NativePackager extends ApplicationPackager
{
    public void setNativeSigningOptions(UCF.SigningOptions options)
    {
        // When this is null, no signing arguments are added and WinBundlePackager skips signing.
        m_nativeSigningOptions = options;
    }

    /** The folder of the native installer tool: {@code <lib>/nai/bin}. */
    public File getNAISDKBinDir() throws IOException
    {
        return new File(Utils.getSDKLibDir(), "nai" + File.separator + "bin");
    }

    /** The folder of the application launchers: {@code <lib>/nai/lib}. */
    public File getNAISDKLibDir() throws IOException
    {
        return new File(Utils.getSDKLibDir(), "nai" + File.separator + "lib");
    }

    /** The runtime folder: -Xruntime, else {@code <sdk>/runtimes/<runtimes>/<platform>}. */
    protected File getRuntimeDir(String runtimes) throws IOException
    {
        // When -Xruntime is set it wins over the runtimes argument, so "air" and "air-captive"
        // both get that same folder.
        if (m_runtimeDir != null)
            return m_runtimeDir.getAbsoluteFile();
        // For example, lib /sdk/lib, runtimes "air" and platform "mac" give /sdk/runtimes/air/mac.
        return new File(Utils.getSDKLibDir().getParentFile(), "runtimes" + File.separator + runtimes + File.separator + getPlatformName());
    }

    /** The runtime folder name of the target platform: mac, win or linux. */
    protected abstract String getPlatformName();

    /** The kind of installer the tool makes: deb, rpm, exe or dmg. */
    protected String getInstallerKind()
    {
        // The bundle packagers override createPackage and never reach this, but the installer
        // packagers must override it.
        throw new IllegalStateException("no installer kind");
    }

    @Override
    public ApplicationDescriptor.ValidationParams getValidationParams(ApplicationDescriptor descriptor)
    {
        // Only the extended desktop profile is accepted for native packages.
        return new ApplicationDescriptor.ValidationParams(ApplicationDescriptor.NAMESPACE_2_0, ApplicationDescriptor.NAMESPACE_3_0,
                new String[] { ApplicationDescriptor.PROFILE_EXTENDED_DESKTOP }, true, false);
    }

    @Override
    public void createPackage() throws IOException, GeneralSecurityException
    {
        File temp = Files.createTempDirectory("adt-nai").toFile();
        try {
            File airn = createSignedAIRN(temp);
            // The arguments go in the order kind, AIRN, output, runtime folder, then any signing
            // options, e.g. dmg app.airn out.dmg /sdk/runtimes/air/mac.
            List<String> args = new ArrayList<String>(Arrays.asList(getInstallerKind(), airn.getPath(), m_output.getPath(),
                    getRuntimeDir("air").getPath()));
            addNativeSigningOptions(args);
            runTool(args);
        } finally {
            Utils.deleteAll(temp);
        }
    }

    /** Writes the signed AIRN of the application into dir, migration signature included. */
    protected File createSignedAIRN(File dir) throws IOException, GeneralSecurityException
    {
        File airn = new File(dir, "app.airn");
        // The inner AIRN packager takes this packager's extension platform and validation rules,
        // so the AIRN is checked as the target is.
        ApplicationPackager packager = new AIRNPackager()
        {
            @Override
            protected String getExtensionPlatform()
            {
                return NativePackager.this.getExtensionPlatform();
            }

            @Override
            public ApplicationDescriptor.ValidationParams getValidationParams(ApplicationDescriptor descriptor)
            {
                return NativePackager.this.getValidationParams(descriptor);
            }
        };
        try {
            packager.setOutput(airn);
            packager.setPrivateKey(m_privateKey);
            packager.setCertificateChain(m_certificateChain);
            packager.setTimestampURL(m_timestampURL);
            packager.setApplicationDescriptor(m_descriptorFile);
            packager.setAIRFile(m_airFile);
            packager.setAIRIFile(m_airiFile);
            packager.setDebug(m_debug);
            packager.setValidate(m_validate);
            packager.setValidateExtensions(m_validateExtensions);
            for (File extensionDir : m_extensionDirs)
                packager.addExtensionDir(extensionDir);
            packager.getPackageSources().putAll(m_sources);
            packager.createPackage();
        } finally {
            // The inner packager is closed even when createPackage throws.
            packager.close();
        }
        // With no migration signer the plain app.airn is returned; otherwise it becomes the input
        // and migrated.airn, in the same folder, is returned.
        if (m_migrationSigner == null)
            return airn;
        File migrated = new File(dir, "migrated.airn");
        m_migrationSigner.setInput(airn);
        m_migrationSigner.setOutput(migrated);
        m_migrationSigner.sign();
        return migrated;
    }

    /** Appends the native signing options to the tool's arguments. */
    protected void addNativeSigningOptions(List<String> args)
    {
        UCF.SigningOptions o = m_nativeSigningOptions;
        if (o == null)
            return;
        // Each option is a pair of flag and value, and a null value drops its flag too, so there
        // is no -tsa when tsa is unset.
        String[][] options = { { "-storetype", o.storeType }, { "-keystore", o.keyStoreFile }, { "-storepass", o.storePass },
                { "-alias", o.alias }, { "-keypass", o.keyPass }, { "-providerName", o.providerName }, { "-tsa", o.tsa } };
        for (String[] option : options) {
            if (option[1] != null)
                args.addAll(Arrays.asList(option));
        }
    }

    /** Runs the native installer tool; its failure becomes an ADTException (exit 17). */
    protected void runTool(List<String> args) throws IOException
    {
        // The tool name follows the host OS, not the target platform.
        File tool = new File(getNAISDKBinDir(), System.getProperty("os.name").startsWith("Windows") ? "naip.exe" : "naip");
        // A missing tool is reported as a damaged SDK before anything runs.
        if (!tool.isFile())
            throw new SDKDamagedException(tool.getPath());
        List<String> command = new ArrayList<String>(args);
        // The tool path goes first and the caller's arguments follow it unchanged.
        command.add(0, tool.getPath());
        Utils.runTool(null, command, tool.getName() + " failed with exit code %d: ", ADT.ERROR_DEVICE_PACKAGING_TOOL_FAILED);
    }

    /**
     * Unpacks a package (all but its mimetype) into dir, keeping the executable bits, and returns
     * its descriptor.
     */
    protected ApplicationDescriptor unpackPackage(File pkg, File dir) throws IOException
    {
        try (ZipFile zip = ZipFile.builder().setFile(pkg).get()) {
            for (Enumeration<ZipArchiveEntry> entries = zip.getEntries(); entries.hasMoreElements(); ) {
                ZipArchiveEntry entry = entries.nextElement();
                File file = new File(dir, entry.getName());
                // The mimetype entry is skipped because the result is an unpacked folder, not a
                // package.
                if (entry.getName().equals("mimetype"))
                    continue;
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // Parent folders are made here because a file entry may come without entries for
                // its folders.
                file.getParentFile().mkdirs();
                try (InputStream in = zip.getInputStream(entry)) {
                    Utils.writeOut(in, file);
                }
                // 0100 is the owner execute bit of the Unix mode; the false makes the file
                // executable for all users.
                if ((entry.getUnixMode() & 0100) != 0)
                    file.setExecutable(true, false);
            }
        }
        // This needs META-INF/AIR/application.xml to be among the unpacked entries.
        return new ApplicationDescriptor(new File(dir, "META-INF/AIR/application.xml"));
    }

    /** Copies the named launcher from {@code <lib>/nai/lib} to dest, as an executable. */
    protected void copyLauncher(String name, File dest) throws IOException
    {
        File launcher = new File(getNAISDKLibDir(), name);
        // A missing launcher is reported as a damaged SDK.
        if (!launcher.isFile())
            throw new SDKDamagedException(launcher.getPath());
        dest.getParentFile().mkdirs();
        Utils.copyTo(launcher, dest);
        dest.setExecutable(true, false);
    }

    /** Copies a folder with all it holds into dest. */
    protected static void copyDir(File from, File dest) throws IOException
    {
        if (!from.isDirectory())
            throw new SDKDamagedException(from.getPath());
        // dest may already exist; WinBundlePackager copies the runtime into the folder the
        // application was unpacked to.
        dest.mkdirs();
        for (File child : from.listFiles()) {
            File target = new File(dest, child.getName());
            if (child.isDirectory()) {
                copyDir(child, target);
            } else {
                Utils.copyTo(child, target);
                // The executable bit is carried over only as far as the host reports it on the
                // source file.
                if (child.canExecute())
                    target.setExecutable(true, false);
            }
        }
    }

    protected UCF.SigningOptions m_nativeSigningOptions;
}
