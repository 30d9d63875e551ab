package com.adobe.air;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/**
 * Base of the packagers of applications: the descriptor or the AIR/AIRI input, the sources, the
 * extension folders and the settings of the mobile targets (plain defaults here).
 */
public abstract class ApplicationPackager extends ADTPackager
{
    public void setApplicationDescriptor(File descriptor)
    {
        m_descriptorFile = descriptor;
    }

    public void setAIRFile(File airFile)
    {
        m_airFile = airFile;
    }

    public void setAIRIFile(File airiFile)
    {
        m_airiFile = airiFile;
    }

    public void setRuntimeDir(File runtimeDir)
    {
        m_runtimeDir = runtimeDir;
    }

    public void setDebug(boolean debug)
    {
        m_debug = debug;
    }

    public void setDeviceSDKDirectory(File dir) throws InvalidInputException
    {
        m_deviceSDKDir = dir;
    }

    public void addExtensionDir(File dir) throws InvalidInputException
    {
        if (!dir.isDirectory())
            throw new InvalidInputException("No such directory: " + dir.getPath());
        m_extensionDirs.add(dir);
    }

    public void setPackageConfiguration(String configuration)
    {
        m_packageConfiguration = configuration;
    }

    public void setArch(String arch)
    {
        m_arch = arch;
    }

    public void setAIRDownloadURL(String url)
    {
        m_airDownloadURL = url;
    }

    public void setForOutgoingDebuggingConnection(String host, int port) throws IOException
    {
        m_debugHost = host;
    }

    public void setForIncomingDebuggerConnection(int port) throws IOException
    {
        m_debugPort = port;
    }

    /**
     * The rules this target validates the descriptor by: air from 1.0, desktop profiles, no
     * extensions; an AIRI, which any target may package later, needs no profile and may name
     * extensions.
     */
    public ApplicationDescriptor.ValidationParams getValidationParams(ApplicationDescriptor descriptor)
    {
        if (m_intermediate)
            return new ApplicationDescriptor.ValidationParams(ApplicationDescriptor.NAMESPACE_1_0, ApplicationDescriptor.NAMESPACE_2_5, new String[0], true, true);
        return new ApplicationDescriptor.ValidationParams(ApplicationDescriptor.NAMESPACE_1_0, null,
                new String[] { ApplicationDescriptor.PROFILE_DESKTOP, ApplicationDescriptor.PROFILE_EXTENDED_DESKTOP }, true, false);
    }

    /** The files that go into the package, by package path. */
    public SortedMap<String, File> getPackageSources()
    {
        return m_sources;
    }

    /** Writes a signed AIR. */
    @Override
    public void createPackage() throws IOException, GeneralSecurityException
    {
        writePackage(new AIROutputStream(), ADT.MIMETYPE_AIR, true);
    }

    /** Writes an unsigned AIRI. */
    @Override
    public void createIntermediate() throws IOException, GeneralSecurityException
    {
        // Set before writePackage, because loadDescriptor reads it through getValidationParams.
        m_intermediate = true;
        writePackage(new AIROutputStream(), ADT.MIMETYPE_AIRI, false);
    }

    /** Parses the descriptor and, unless -Xnovalidate, validates it against the sources. */
    protected ApplicationDescriptor loadDescriptor() throws IOException
    {
        ApplicationDescriptor descriptor = new ApplicationDescriptor(m_descriptorFile);
        if (m_validate)
            descriptor.validate(getValidationParams(descriptor), getPackageSources());
        return descriptor;
    }

    /**
     * Writes the package at m_output: from an AIR or AIRI input (m_intermediateFile, m_airiFile,
     * m_airFile) through addAIRFile, else from the descriptor, the sources, the extensions and the
     * debug entry; then the signature when sign. Unsigned from an AIR input, the input's signature
     * is kept. A package left unfinished by a failure is deleted.
     */
    protected void writePackage(ADTOutputStream stream, String mimetype, boolean sign) throws IOException, GeneralSecurityException
    {
        // Order of precedence: the unsigned package given to -sign, then the AIRI, then the AIR.
        File input = m_intermediateFile != null ? m_intermediateFile : m_airiFile != null ? m_airiFile : m_airFile;
        // The descriptor is loaded and validated before the output is opened, so a bad descriptor
        // fails before anything is written.
        ApplicationDescriptor descriptor = input == null ? loadDescriptor() : null;
        stream.setPackager(this);
        stream.setValidate(m_validate);
        boolean done = false;
        try {
            // Opened inside the try, so a failure from here on deletes the output.
            stream.open(m_output);
            if (sign)
                stream.setSigningKey(m_privateKey, m_certificateChain, m_timestampURL);
            if (input != null) {
                ZipFile zip = openZip(input, "AIRI or AIR");
                try {
                    stream.addMimeTypeFile(mimetype, false);
                    // The input counts as an AIR only when it came from setAIRFile.
                    stream.addAIRFile(zip, input == m_airFile ? ADT.MIMETYPE_AIR : ADT.MIMETYPE_AIRI, getExtensionPlatform(), null);
                    ZipEntry signature = stream.getSignatureEntry();
                    // When unsigned and built from a signed input, the input's signature entry is
                    // copied unchanged.
                    if (!sign && signature != null)
                        stream.addFileFromZipEntry(signature, zip, signature.getName());
                } finally {
                    zip.close();
                }
            } else {
                stream.addMimeTypeFile(mimetype, false);
                stream.addApplicationDescriptor(descriptor, sign);
                for (Map.Entry<String, File> source : getPackageSources().entrySet()) {
                    stream.addFile(source.getValue(), source.getKey(), sign);
                }
                addExtensions(stream, descriptor, sign);
                if (m_debug)
                    stream.addData(new byte[0], ADT.PATH_DEBUG, new Date(), sign, true);
            }
            if (sign)
                stream.finalizeSig();
            done = true;
        } finally {
            try {
                stream.close();
            } catch (IOException e) {
                // A close failure after success is rethrown. After an earlier failure it is
                // dropped, so the caller sees the first exception.
                if (done)
                    throw e;
            } finally {
                if (!done)
                    m_output.delete();
            }
        }
    }

    /** The platform whose extension files an AIR input keeps; "ALL" keeps them all. */
    protected String getExtensionPlatform()
    {
        // Overridden by targets that keep only one platform's files.
        return "ALL";
    }

    /**
     * Adds the extensions the descriptor requires, found in m_extensionDirs (ANE files or unpacked
     * ANE folders), under META-INF/AIR/extensions/<id>/: each ANE's files but its mimetype and
     * signature; for one platform, only its own, the default and the top-level files.
     */
    protected void addExtensions(ADTOutputStream stream, ApplicationDescriptor descriptor, boolean sign) throws IOException
    {
        Set<String> ids = descriptor.getRequiredExtensions();
        // A descriptor that requires no extensions adds nothing.
        if (ids == null || ids.isEmpty())
            return;
        Map<String, File> anes = findExtensions();
        String platform = getExtensionPlatform();
        // Group 1 is the platform folder directly below ADT.PATH_ANE.
        Pattern platformFile = Pattern.compile(ADT.PATH_ANE + "/([^/]+)/.+");
        Predicate<String> keep = name -> {
            Matcher m = platformFile.matcher(name);
            // The application package has its own mimetype and signatures, so the ANE's are
            // dropped. For platform "Android-ARM", files in Android-ARM and default are kept and
            // those in iPhone-ARM are dropped. Files outside platform folders are always kept.
            return !name.equals("mimetype") && !name.equals("META-INF/signatures.xml") && (platform.equals("ALL")
                || !m.matches() || m.group(1).equals(platform) || m.group(1).equals("default"));
        };
        for (String id : ids) {
            File ane = anes.get(id);
            if (ane == null)
                throw new InvalidInputException("Extension " + id + " required by the application descriptor was not found in the -extdir folders");
            String prefix = "META-INF/AIR/extensions/" + id + "/";
            if (ane.isDirectory()) {
                List<Path> files;
                try (Stream<Path> walk = Files.walk(ane.toPath())) {
                    // Sorted so that a folder's files go in in a stable order.
                    files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
                }
                for (Path file : files) {
                    // Package paths always use "/", whatever the platform's separator.
                    String name = ane.toPath().relativize(file).toString().replace(File.separatorChar, '/');
                    if (keep.test(name))
                        stream.addFile(file.toFile(), prefix + name, sign);
                }
                continue;
            }
            try (ZipFile zip = new ZipFile(ane)) {
                CentralDirectoryReader cdr = new CentralDirectoryReader(zip);
                for (ZipEntry entry : Collections.list(zip.entries())) {
                    // Advanced for every entry in turn, directories and dropped entries too,
                    // before getPermissions is read for that entry.
                    cdr.advanceHeader(entry.getName());
                    if (!entry.isDirectory() && keep.test(entry.getName()))
                        stream.addFileFromStream(prefix + entry.getName(), zip.getInputStream(entry), entry.getSize(),
                                                 cdr.getPermissions(), entry.getTime(), sign);
                }
                cdr.close();
            }
        }
    }

    /** The file as a zip; InvalidInputException, naming what it should be, when it is none. */
    protected static ZipFile openZip(File file, String kind) throws IOException
    {
        try {
            return new ZipFile(file);
        } catch (ZipException e) {
            throw new InvalidInputException("File " + file.getPath() + " is not a valid " + kind + " file");
        }
    }

    /** The ANE files and unpacked ANE folders in m_extensionDirs, by extension id; the first of an id wins. */
    protected Map<String, File> findExtensions() throws IOException
    {
        Map<String, File> anes = new HashMap<String, File>();
        for (File dir : m_extensionDirs) {
            File[] files = dir.listFiles();
            // Sorted by name, so which of two ANEs with the same id wins does not depend on
            // listing order.
            Arrays.sort(files);
            for (File ane : files) {
                // Only names ending in ".ane" count, for folders as well as files.
                if (!ane.getName().endsWith(".ane"))
                    continue;
                if (ane.isDirectory()) {
                    // putIfAbsent keeps the first ANE found for an id: earlier -extdir folders
                    // win, then earlier names.
                    anes.putIfAbsent(new ExtensionDescriptor(new File(ane, ADT.PATH_EXTENSION_DESCRIPTOR), m_validateExtensions).id(), ane);
                    continue;
                }
                try (ZipFile zip = openZip(ane, "ANE")) {
                    ZipEntry entry = zip.getEntry(ADT.PATH_EXTENSION_DESCRIPTOR);
                    if (entry == null)
                        throw new InvalidInputException("File " + ane.getPath() + " has no " + ADT.PATH_EXTENSION_DESCRIPTOR);
                    anes.putIfAbsent(new ExtensionDescriptor(zip.getInputStream(entry), m_validateExtensions, ane.getPath()).id(), ane);
                }
            }
        }
        return anes;
    }

    protected File m_descriptorFile;
    protected File m_airFile;
    protected File m_airiFile;
    protected File m_runtimeDir;
    protected boolean m_debug;
    protected File m_deviceSDKDir;
    protected List<File> m_extensionDirs = new ArrayList<File>();
    protected String m_packageConfiguration;
    protected String m_arch;
    protected String m_airDownloadURL;
    protected String m_debugHost;
    protected int m_debugPort = -1;
    protected boolean m_intermediate;
}
