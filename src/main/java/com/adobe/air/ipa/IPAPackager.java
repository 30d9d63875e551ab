package com.adobe.air.ipa;

import com.adobe.air.ADTOutputStream;
import com.adobe.air.ApplicationDescriptor;
import com.adobe.air.ApplicationPackager;
import com.adobe.air.ExtensionDescriptor;
import com.adobe.air.InvalidInputException;
import com.adobe.air.Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Packages iOS applications (IPA files); most settings hand on to the IPA stream.
 */
public class IPAPackager extends ApplicationPackager
{
    public IPAPackager()
    {
        m_stream = new IPAOutputStream();
        m_stream.setPackager(this);
    }

    @Override
    public void setOutput(File output) throws IOException
    {
        super.setOutput(output);
        m_stream.open(m_output);
    }

    @Override
    public void setPackageConfiguration(String configuration)
    {
        super.setPackageConfiguration(configuration);
        m_stream.setPackageConfiguration(configuration);
    }

    @Override
    public void setForOutgoingDebuggingConnection(String host, int port) throws IOException
    {
        m_stream.setForOutgoingDebuggingConnection(host, port);
    }

    @Override
    public void setForIncomingDebuggerConnection(int port) throws IOException
    {
        m_stream.setForIncomingDebuggerConnection(port);
    }

    @Override
    public void setDebug(boolean debug)
    {
        super.setDebug(debug);
        m_stream.setDebug(debug);
    }

    @Override
    public void setDeviceSDKDirectory(File dir) throws InvalidInputException
    {
        super.setDeviceSDKDirectory(dir);
        m_stream.setPlatformSDKLocation(dir);
    }

    public void setSDKLocation(String dir)
    {
        m_stream.setSDKLocation(new File(dir));
    }

    public void setOptimizeLevel(int level) { m_stream.setOptimizeLevel(level); }
    public void setInlineLevel(int level) { m_stream.setInlineLevel(level); }
    public void setCompressSWF(boolean compress) { m_stream.setCompressSWF(compress); }
    public void setVerbose(int verbosity) { m_stream.setVerbose(verbosity); }
    public int getVerbose() { return m_stream.getVerbose(); }
    public void setNoStrip(boolean noStrip) { m_stream.setNoStrip(noStrip); }
    public void setDebugRuntime(boolean debugRuntime) { m_stream.setDebugRuntime(debugRuntime); }
    public void setDebugBuiltins(boolean debugBuiltins) { m_stream.setDebugBuiltins(debugBuiltins); }
    public void setUseInterpreter(boolean useInterpreter) { m_stream.setUseInterpreter(useInterpreter); }
    public boolean getUseInterpreter() { return m_stream.getUseInterpreter(); }
    public void setUseHalfmoonAOT(boolean useHalfmoon) { m_stream.setUseHalfmoonAOT(useHalfmoon); }
    public void setDryRun(boolean dryRun) { m_stream.setDryRun(dryRun); }
    public void addLinkerOption(String option) { m_stream.addLinkerOption(option); }
    public void setTimeout(int seconds) { m_stream.setTimeout(seconds); }
    public void setTarget(String target) { m_stream.setTarget(target); }
    public void setEnableSSC(boolean enable) { m_stream.setEnableSSC(enable); }
    public void setModuleSplitLimit(int limit) { m_stream.setModuleSplitLimit(limit); }
    public void setPoolSize(int size) { m_stream.setPoolSize(size); }
    public void setForce32Bit(boolean force) { m_stream.setForce32Bit(force); }
    public void setStackSize(String size) { m_stream.setStackSize(size); }
    public void setLogAOTPerf(boolean log) { m_stream.setLogAOTPerf(log); }
    public void setGenerateDSYM(boolean generate) { m_stream.setGenerateDSYM(generate); }
    public void setSamplerEnabled(boolean enabled) { m_stream.setSamplerEnabled(enabled); }
    public void setHideAneSymbols(boolean hide) { m_stream.setHideAneSymbols(hide); }
    public void setMobileProvisioningProfile(File profile) { m_stream.setMobileProvisioningProfile(profile); }
    public void setRemoteContentURI(String uri) { m_stream.setRemoteContentURI(uri); }
    public void addExtraABC(String abc) { m_stream.addExtraABC(abc); }

    /** Compiles the extra ABCs into a shell executable in the output folder. */
    public void compileShellApp() throws IOException
    {
        m_stream.compileShellApp();
    }

    /** Writes the IPA: no mimetype; signed unless for the simulator (IPAOutputStream decides). */
    @Override
    public void createPackage() throws IOException, GeneralSecurityException
    {
        try {
            writePackage(m_stream, null, true);
        } finally {
            if (m_extensionFolder != null)
                Utils.deleteAll(m_extensionFolder);
        }
    }

    /** iOS packages need namespace 2.0, a mobile profile, and 3.0 for extensions. */
    @Override
    public ApplicationDescriptor.ValidationParams getValidationParams(ApplicationDescriptor descriptor)
    {
        return new ApplicationDescriptor.ValidationParams(ApplicationDescriptor.NAMESPACE_2_0, ApplicationDescriptor.NAMESPACE_3_0,
                new String[] { ApplicationDescriptor.PROFILE_MOBILE_DEVICE, ApplicationDescriptor.PROFILE_EXTENDED_MOBILE_DEVICE,
                    ApplicationDescriptor.PROFILE_MOBILE_DEVICE_BASE }, false, true, false);
    }

    /** The descriptor's supported languages among those the runtime has, else all of those. */
    public List<String> getSupportedLanguagesList(ApplicationDescriptor descriptor)
    {
        List<String> wanted = descriptor.supportedLanguages();
        if (wanted == null || wanted.isEmpty())
            return ApplicationDescriptor.ALL_SUPPORTED_LANGUAGES;
        List<String> languages = new ArrayList<String>();
        for (String lang : ApplicationDescriptor.ALL_SUPPORTED_LANGUAGES) {
            for (String w : wanted) {
                if (w.equalsIgnoreCase(lang)) {
                    languages.add(lang);
                    break;
                }
            }
        }
        return languages;
    }

    @Override
    protected String getExtensionPlatform()
    {
        return m_packageConfiguration != null && m_packageConfiguration.endsWith("-simulator") ? "iPhone-x86" : "iPhone-ARM";
    }

    /**
     * Adds each required extension's files (those of other platforms left out) under
     * META-INF/AIR/extensions/id/, and hands the compiler its ABCs, libraries, linker options
     * and initializer and finalizer symbols.
     */
    @Override
    protected void addExtensions(ADTOutputStream stream, ApplicationDescriptor descriptor, boolean sign) throws IOException
    {
        Set<String> ids = descriptor.getRequiredExtensions();
        if (ids == null || ids.isEmpty())
            return;
        Map<String, File> anes = findExtensions();
        String platform = getExtensionPlatform();
        Pattern platformFile = Pattern.compile("META-INF/ANE/([^/]+)/.+");
        m_extensionFolder = Files.createTempDirectory("ane").toFile();
        for (String id : ids) {
            File ane = anes.get(id);
            if (ane == null)
                throw new InvalidInputException("Extension " + id + " required by the application descriptor was not found in the extension folders");
            File dir = new File(m_extensionFolder, id);
            try (ZipFile zip = new ZipFile(ane)) {
                for (ZipEntry entry : Collections.list(zip.entries())) {
                    String name = entry.getName();
                    Matcher m = platformFile.matcher(name);
                    if (entry.isDirectory() || name.equals("mimetype") || name.equals("META-INF/signatures.xml") || (m.matches() && !m.group(1).equals(platform)))
                        continue;
                    File file = new File(dir, name);
                    file.getParentFile().mkdirs();
                    try (InputStream in = zip.getInputStream(entry)) {
                        Utils.writeOut(in, file);
                    }
                    m_stream.addExtensionFile(file, "META-INF/AIR/extensions/" + id + "/" + name, sign);
                }
            }
            ExtensionDescriptor ext = new ExtensionDescriptor(new File(dir, "META-INF/ANE/extension.xml"), false);
            if (ext.platforms().contains(platform))
                m_stream.addExtensionData(createExtensionData(ext, dir, platform));
        }
    }

    private ExtensionData createExtensionData(ExtensionDescriptor ext, File dir, String platform) throws IOException
    {
        ExtensionData data = new ExtensionData(ext.id());
        File platformDir = new File(dir, "META-INF/ANE/" + platform);
        File swf = new File(platformDir, "library.swf");
        File abcDir = new File(dir, "abc");
        abcDir.mkdirs();
        try {
            File options = new File(dir, "options.ser");
            AOTCompiler.writeObject(new AOTCompilerOptions(), options);
            SWFSplitter.main(new String[] { options.getPath(), (swf.exists() ? swf : new File(dir, "library.swf")).getPath(),
                new File(dir, "stripped.swf").getPath(), abcDir.getPath() });
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new InvalidInputException("Extension " + ext.id() + ": " + e.getMessage());
        }
        File[] abcs = abcDir.listFiles();
        Arrays.sort(abcs);
        data.abcs = new ArrayList<File>(Arrays.asList(abcs));
        data.linkerOptions = new ArrayList<String>();
        if (ext.nativeLibrary(platform) != null)
            data.dependencyOptions.add(new File(platformDir, ext.nativeLibrary(platform)).getAbsolutePath());
        File platformXml = new File(platformDir, "platform.xml");
        if (platformXml.exists()) {
            IosExtensionDescriptor options = new IosExtensionDescriptor(platformXml, false);
            if (options.linkerOptions() != null)
                data.linkerOptions.addAll(options.linkerOptions());
            data.dependencySupported = options.dependencies() != null;
            if (data.dependencySupported) {
                for (String dependency : options.dependencies())
                    data.dependencyOptions.add(new File(platformDir, dependency).getAbsolutePath());
            }
        }
        if (ext.initializer(platform) != null)
            data.exportedSymbols.add(ext.initializer(platform));
        if (ext.finalizer(platform) != null)
            data.exportedSymbols.add(ext.finalizer(platform));
        return data;
    }

    /** The .ane files of the extension folders, by extension id. */
    private Map<String, File> findExtensions() throws IOException
    {
        Map<String, File> anes = new HashMap<String, File>();
        for (File dir : m_extensionDirs) {
            File[] files = dir.listFiles((d, name) -> name.endsWith(".ane"));
            for (File file : files) {
                try (ZipFile zip = new ZipFile(file)) {
                    ZipEntry entry = zip.getEntry("META-INF/ANE/extension.xml");
                    if (entry != null)
                        anes.put(new ExtensionDescriptor(zip.getInputStream(entry), false, file.getName()).id(), file);
                }
            }
        }
        return anes;
    }

    private final IPAOutputStream m_stream;
    private File m_extensionFolder;
}
