/*
 * Packages an iOS application by handing nearly every setting straight to an IPAOutputStream,
 * which the constructor creates and setOutput opens. createPackage first collects extension data
 * from an AIRI when one is set, then writes the package through the stream, and at the end deletes
 * the temporary extension folder. Native extensions reach the stream in two forms: their files
 * through addExtensionFile, and one ExtensionData each. That ExtensionData is built by unpacking
 * the extension into a temp folder, splitting its library.swf into ABCs with SWFSplitter, and
 * reading its descriptor and platform.xml. The simulator or device platform comes from the package
 * configuration's suffix.
 */
package com.adobe.air.ipa;

import com.adobe.air.ADT;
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
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Packages iOS applications (IPA files); most settings hand on to the IPA stream.
 */
public class IPAPackager extends ApplicationPackager
{
    public IPAPackager()
    {
        // The stream is created and linked back to this packager before any setter can run, since
        // every setter below writes to it.
        m_stream = new IPAOutputStream();
        m_stream.setPackager(this);
    }

    /** The IPA file, or for -Xshell the folder the executable goes in. */
    @Override
    public void setOutput(File output) throws IOException
    {
        // A directory is only made absolute and skips the parent's setOutput; a file goes through
        // the parent's usual handling.
        if (output.isDirectory())
            m_output = output.getAbsoluteFile();
        else
            super.setOutput(output);
        // The stream is opened on whichever path the branch left in m_output.
        m_stream.open(m_output);
    }

    @Override
    public void setPackageConfiguration(String configuration)
    {
        super.setPackageConfiguration(configuration);
        // The configuration is stored in both places: getExtensionPlatform reads the parent's
        // m_packageConfiguration, and the stream gets its own copy.
        m_stream.setPackageConfiguration(configuration);
    }

    @Override
    public void setForOutgoingDebuggingConnection(String host, int port) throws IOException
    {
        // Debugging connection settings go only to the stream; the parent's versions are not
        // called.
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
        // The parent validates and keeps the directory, and the stream receives the same folder as
        // its platform SDK location.
        super.setDeviceSDKDirectory(dir);
        m_stream.setPlatformSDKLocation(dir);
    }

    public void setSDKLocation(String dir)
    {
        m_stream.setSDKLocation(new File(dir));
    }

    /**
     * These setters and getters only forward; the packager keeps no copy, so getVerbose and
     * getUseInterpreter report the stream's values.
     */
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
        // AIRI extension data is handed to the stream before writePackage runs, and the finally
        // removes the temp extension folder even when writing throws.
        try {
            if (m_airiFile != null)
                addExtensionData(m_airiFile);
            writePackage(m_stream, null, true);
        } finally {
            // m_extensionFolder stays null when neither extension path created a folder, so there
            // is nothing to delete.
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
        // When the descriptor names no languages, null or empty, every runtime language is
        // returned.
        List<String> wanted = descriptor.supportedLanguages();
        if (wanted == null || wanted.isEmpty())
            return ApplicationDescriptor.ALL_SUPPORTED_LANGUAGES;
        List<String> languages = new ArrayList<String>();
        // The outer loop runs over the runtime list, so the result keeps its order and spelling
        // and drops names it lacks. Matching ignores case, and the break adds each runtime
        // language at most once even when the descriptor repeats it.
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
        // A configuration such as x-simulator selects iPhone-x86; null or any other value selects
        // iPhone-ARM.
        return m_packageConfiguration != null && m_packageConfiguration.endsWith("-simulator") ? "iPhone-x86" : "iPhone-ARM";
    }

    /**
     * Adds the required extensions' files (their other platforms' files left out) through the
     * stream's addExtensionFile, which packages SWFs too, and hands the compiler, for each
     * extension with this platform, its ABCs, libraries, linker options and initializer and
     * finalizer symbols.
     */
    @Override
    protected void addExtensions(ADTOutputStream stream, ApplicationDescriptor descriptor, boolean sign) throws IOException
    {
        Set<String> ids = descriptor.getRequiredExtensions();
        // With no required extensions, nothing is added and no temp folder is created.
        if (ids == null || ids.isEmpty())
            return;
        String platform = getExtensionPlatform();
        // The pattern skips the mimetype, the signatures file, and files inside any platform
        // folder other than this one or default. For example, with iPhone-ARM,
        // PATH_ANE/Android-ARM/a.jar is skipped but PATH_ANE/iPhone-ARM/a.a is kept. Files
        // directly under PATH_ANE are kept because the pattern needs a folder level.
        Pattern skipped = Pattern.compile("mimetype|META-INF/signatures\\.xml|" + ADT.PATH_ANE + "/(?!" + Pattern.quote(platform) + "/|default/)[^/]+/.+");
        // The folder is set before any unpacking, so the folder createPackage deletes holds every
        // work folder created below.
        m_extensionFolder = Files.createTempDirectory("ane").toFile();
        Map<String, File> anes = findExtensions();
        for (String id : ids) {
            File ane = anes.get(id);
            // A required id that isn't found stops packaging with an InvalidInputException.
            if (ane == null)
                throw new InvalidInputException("Extension " + id + " required by the application descriptor was not found in the -extdir folders");
            // Each extension gets its own work folder, so the unpacked files, ABCs and options
            // files of different extensions never collide.
            File work = Files.createTempDirectory(m_extensionFolder.toPath(), "ane").toFile();
            // An extension folder is read in place; a zipped ANE is first unpacked whole into
            // work/ane.
            File root = ane.isDirectory() ? ane : new File(work, "ane");
            if (!ane.isDirectory()) {
                try (ZipFile zip = new ZipFile(ane)) {
                    unpack(zip, "", root);
                }
            }
            List<Path> files;
            try (Stream<Path> walk = Files.walk(root.toPath())) {
                // Sorting makes files go into the package in the same path order on every run.
                files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
            }
            for (Path file : files) {
                // Separators become /, so on Windows the skip pattern and the package paths see
                // the same form.
                String name = root.toPath().relativize(file).toString().replace(File.separatorChar, '/');
                if (!skipped.matcher(name).matches())
                    m_stream.addExtensionFile(file.toFile(), EXTENSIONS_PATH + id + "/" + name, sign);
            }
            // The files are added whether or not the extension supports this platform; only the
            // compiler data depends on the descriptor listing it.
            addExtensionData(root, work, platform);
        }
    }

    /**
     * From an AIRI, whose extension files addAIRFile copies, hands the compiler the data of each
     * extension folder it holds (META-INF/AIR/extensions/<id>/), as addExtensions does.
     */
    private void addExtensionData(File airi) throws IOException
    {
        // Unlike addExtensions, the ids come from the archive's entries rather than the
        // application descriptor.
        m_extensionFolder = Files.createTempDirectory("ane").toFile();
        try (ZipFile zip = openZip(airi, "AIRI or AIR")) {
            // The LinkedHashSet keeps each id once, in first-seen order; entries
            // META-INF/AIR/extensions/com.x/a and .../com.x/b give the single id com.x.
            Set<String> ids = new LinkedHashSet<String>();
            for (ZipEntry entry : Collections.list(zip.entries())) {
                Matcher m = EXTENSION_ENTRY.matcher(entry.getName());
                if (m.matches())
                    ids.add(m.group(1));
            }
            for (String id : ids) {
                File work = Files.createTempDirectory(m_extensionFolder.toPath(), "ane").toFile();
                File root = new File(work, "ane");
                // Only that extension's subtree is unpacked, with its prefix removed, so root is
                // laid out like an unpacked ANE.
                unpack(zip, EXTENSIONS_PATH + id + "/", root);
                addExtensionData(root, work, getExtensionPlatform());
            }
        }
    }

    /** Hands the compiler the data of the extension unpacked at root when it has this platform. */
    private void addExtensionData(File root, File work, String platform) throws IOException
    {
        // An extension whose descriptor doesn't list the platform is left out with no error.
        ExtensionDescriptor ext = new ExtensionDescriptor(new File(root, ADT.PATH_EXTENSION_DESCRIPTOR), false);
        if (ext.platforms().contains(platform))
            m_stream.addExtensionData(createExtensionData(ext, root, work, platform));
    }

    /** Writes the files of zip under prefix into root, without the prefix. */
    private static void unpack(ZipFile zip, String prefix, File root) throws IOException
    {
        for (ZipEntry entry : Collections.list(zip.entries())) {
            // Directory entries are skipped because parent folders are made for each file; an
            // empty prefix takes the whole archive.
            if (entry.isDirectory() || !entry.getName().startsWith(prefix))
                continue;
            // Removing the prefix maps META-INF/AIR/extensions/<id>/x to root/x.
            File file = new File(root, entry.getName().substring(prefix.length()));
            file.getParentFile().mkdirs();
            try (InputStream in = zip.getInputStream(entry)) {
                Utils.writeOut(in, file);
            }
        }
    }

    /** The extension's data for the compiler; its ABCs are split out of its library.swf into work. */
    private ExtensionData createExtensionData(ExtensionDescriptor ext, File root, File work, String platform) throws IOException
    {
        ExtensionData data = new ExtensionData(ext.id());
        File platformDir = new File(root, ADT.PATH_ANE + "/" + platform);
        File swf = new File(platformDir, "library.swf");
        File abcDir = new File(work, "abc");
        abcDir.mkdirs();
        try {
            File options = new File(work, "options.ser");
            // SWFSplitter.main reads its first argument as a serialized options file, so a default
            // one is written into work.
            AOTCompiler.writeObject(new AOTCompilerOptions(), options);
            // The platform folder's library.swf is used when it exists, else the one at the ANE
            // root; SWFSplitter runs in this JVM, not as a child process.
            SWFSplitter.main(new String[] { options.getPath(), (swf.exists() ? swf : new File(root, "library.swf")).getPath(),
                new File(work, "stripped.swf").getPath(), abcDir.getPath() });
        } catch (IOException e) {
            // I/O failures pass through unchanged; any other failure, such as a runtime error
            // while parsing the SWF, becomes an InvalidInputException naming the extension.
            throw e;
        } catch (Exception e) {
            throw new InvalidInputException("Extension " + ext.id() + ": " + e.getMessage());
        }
        // abcDir was new and empty, so the listing holds only this extension's ABCs, and sorting
        // keeps the 0000, 0001 numbering SWFSplitter gave them.
        File[] abcs = abcDir.listFiles();
        Arrays.sort(abcs);
        data.abcs = new ArrayList<File>(Arrays.asList(abcs));
        // linkerOptions is an empty list, never null, when platform.xml is absent or names none.
        data.linkerOptions = new ArrayList<String>();
        // The native library is resolved to an absolute path inside the platform folder and comes
        // first in dependencyOptions, ahead of any platform.xml dependencies.
        if (ext.nativeLibrary(platform) != null)
            data.dependencyOptions.add(new File(platformDir, ext.nativeLibrary(platform)).getAbsolutePath());
        File platformXml = new File(platformDir, "platform.xml");
        if (platformXml.exists()) {
            IosExtensionDescriptor options = new IosExtensionDescriptor(platformXml, false);
            if (options.linkerOptions() != null)
                data.linkerOptions.addAll(options.linkerOptions());
            // dependencySupported records whether platform.xml has a dependencies list at all,
            // even an empty one; without platform.xml it stays false.
            data.dependencySupported = options.dependencies() != null;
            if (data.dependencySupported) {
                for (String dependency : options.dependencies())
                    data.dependencyOptions.add(new File(platformDir, dependency).getAbsolutePath());
            }
        }
        // The initializer goes in before the finalizer, each only when the descriptor names one
        // for this platform.
        if (ext.initializer(platform) != null)
            data.exportedSymbols.add(ext.initializer(platform));
        if (ext.finalizer(platform) != null)
            data.exportedSymbols.add(ext.finalizer(platform));
        return data;
    }

    private static final String EXTENSIONS_PATH = "META-INF/AIR/extensions/";
    /**
     * Matches a file inside one extension's folder and captures the id, the first path part after
     * the prefix.
     */
    private static final Pattern EXTENSION_ENTRY = Pattern.compile(Pattern.quote(EXTENSIONS_PATH) + "([^/]+)/.+");

    private final IPAOutputStream m_stream;
    /**
     * The temp root to delete after packaging, or null when none was created.
     */
    private File m_extensionFolder;
}
