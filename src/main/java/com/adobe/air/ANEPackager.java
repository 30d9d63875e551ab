/*
 * Builds ANE packages, either from an extension descriptor, an optional SWC and per-platform
 * files, or by copying an existing unsigned ANE for -sign. The setters fill the descriptor, the
 * SWC and the shared m_sources map, keyed by package path. createPackage and createIntermediate
 * both call write, which opens an ANEOutputStream and writes the entries in a fixed order. It
 * finishes the signature only when signing and deletes the output if anything fails.
 */
package com.adobe.air;

import com.adobe.ucf.UCF;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/**
 * Packages native extensions (ANE files): the mimetype, META-INF/ANE/extension.xml, the SWC's
 * library.swf and catalog.xml, each platform's files under META-INF/ANE/&lt;platform&gt;/, and the
 * signature last. Unsigned for -prepare; -sign signs an unsigned one.
 */
public class ANEPackager extends ADTPackager
{
    /**
     * The accepted platform folder names, matched exactly and case-sensitively; supportedPlatforms
     * lists them in this order.
     */
    private static final List<String> PLATFORMS = Arrays.asList("Android-ARM", "Android-x86", "iPhone-ARM",
        "iPhone-x86", "MacOS-x86", "MacOS-x86-64", "Windows-x86", "Windows-x86-64", "default");

    /** Writes ANEs; it takes no AIR inputs. */
    private static class ANEOutputStream extends ADTOutputStream
    {
        /**
         * The four AIR-specific hooks all throw, so AIR content fed to this stream fails as
         * invalid input.
         */
        public void addHashFile(String path) throws IOException
        {
            throw new InvalidInputException("not an AIR package");
        }

        public void addInitialContentFromZipEntry(ZipEntry entry, InputStream data, long permissions) throws IOException
        {
            throw new InvalidInputException("not an AIR package");
        }

        public void addIconFromZipEntry(ZipEntry entry, InputStream data, long permissions) throws IOException
        {
            throw new InvalidInputException("not an AIR package");
        }

        public void addDescriptorFromZipEntry(ZipEntry entry, InputStream data) throws IOException
        {
            throw new InvalidInputException("not an AIR package");
        }

        /** The mimetype of a copied ANE is written as a package's mimetype: first, stored. */
        @Override
        public void addFileFromZipEntry(ZipEntry entry, InputStream data, long permissions) throws IOException
        {
            // A copied mimetype goes through addMimeTypeFile instead of being copied as a plain
            // entry.
            if (entry.getName().equals("mimetype"))
                addMimeTypeFile(UCF.stringFromInputStream(data), false);
            else
                super.addFileFromZipEntry(entry, data, permissions);
        }
    }

    public void setExtensionDescriptor(File descriptor)
    {
        m_extensionDescriptor = descriptor;
    }

    public void setSWC(File swc)
    {
        // existing throws IllegalArgumentException at once for a missing file;
        // setExtensionDescriptor does no such check.
        m_swc = existing(swc);
    }

    public boolean isSupportedPlatform(String platform)
    {
        return PLATFORMS.contains(platform);
    }

    public String supportedPlatforms()
    {
        return String.join(", ", PLATFORMS);
    }

    public void setPlatformExtensionDescriptor(File descriptor, String platform)
    {
        // A second descriptor for the same platform replaces the first under this key.
        m_sources.put(ADT.PATH_ANE + "/" + platform + "/platform.xml", existing(descriptor).getAbsoluteFile());
    }

    /** Adds a file, or a folder with all it holds, under META-INF/ANE/&lt;platform&gt;/&lt;path&gt;. */
    public void addExtensionFileWithPath(File file, String platform, String path)
    {
        // listFiles returns null for a plain file, which ends the recursion. Example: folder res
        // holding a.png adds <platform>/a.png when path is empty, and <platform>/x/a.png when path
        // is x.
        File[] children = existing(file).listFiles();
        if (children == null) {
            m_sources.put(ADT.PATH_ANE + "/" + platform + "/" + path, file.getAbsoluteFile());
            return;
        }
        for (File child : children)
            addExtensionFileWithPath(child, platform, path.length() == 0 ? child.getName() : path + "/" + child.getName());
    }

    /** Adds a file, or a folder, at its path relative to root (a file outside root under its name). */
    public void addExtensionFileOrDir(File file, File root, String platform)
    {
        Path base = root.toPath().toAbsolutePath().normalize();
        Path source = base.resolve(file.toPath()).normalize();
        // Example: with root /ext, file lib/a.so becomes lib/a.so, while ../b.so relativizes to
        // ../b.so and so goes in as b.so.
        String path = base.relativize(source).toString().replace(File.separatorChar, '/');
        if (path.startsWith(".."))
            path = source.getFileName().toString();
        addExtensionFileWithPath(source.toFile(), platform, path);
    }

    /** Writes the signed ANE (unsigned without a key); from an unsigned ANE for -sign. */
    @Override
    public void createPackage() throws IOException, GeneralSecurityException
    {
        // Signs when re-signing an intermediate ANE or when a key was set; with neither, the ANE
        // is written unsigned.
        write(m_intermediateFile != null || m_privateKey != null);
    }

    @Override
    public void createIntermediate() throws IOException, GeneralSecurityException
    {
        write(false);
    }

    private void write(boolean sign) throws IOException, GeneralSecurityException
    {
        // Runs only when building from sources; the ExtensionDescriptor is built just for its
        // constructor's checks and then dropped.
        if (m_intermediateFile == null && m_validateExtensions)
            new ExtensionDescriptor(m_extensionDescriptor, true);
        ANEOutputStream stream = open(sign);
        boolean done = false;
        try {
            if (m_intermediateFile != null) {
                ZipFile input;
                try {
                    input = new ZipFile(m_intermediateFile);
                } catch (ZipException e) {
                    // Only a ZipException is reworded; other IO errors pass through unchanged.
                    throw new InvalidInputException("File " + m_intermediateFile.getPath() + " is not a valid ANE file");
                }
                try (input) {
                    stream.addANEFile(input, false);
                }
            } else {
                stream.addMimeTypeFile(ADT.MIMETYPE_ANE, false);
                stream.addFile(m_extensionDescriptor, ADT.PATH_EXTENSION_DESCRIPTOR, sign);
                if (m_swc != null) {
                    try (ZipFile swc = new ZipFile(m_swc)) {
                        // Both entries are required; they go in at the package root, in this
                        // order, with the SWC entries' own times.
                        for (String name : new String[] { "library.swf", "catalog.xml" }) {
                            ZipEntry entry = swc.getEntry(name);
                            if (entry == null)
                                throw new InvalidInputException("SWC " + m_swc.getPath() + " does not hold " + name);
                            try (InputStream in = swc.getInputStream(entry)) {
                                stream.addData(in.readAllBytes(), name, new Date(entry.getTime()), sign, true);
                            }
                        }
                    }
                }
                // m_sources is a TreeMap, so paths go in sorted order: .../Android-ARM/x, then
                // .../default/x, then .../iPhone-ARM/x, because uppercase sorts before lowercase.
                for (Map.Entry<String, File> e : m_sources.entrySet())
                    stream.addFile(e.getValue(), e.getKey(), sign);
            }
            // The signature is finalized only after every entry is written.
            if (sign)
                stream.finalizeSig();
            done = true;
        } finally {
            stream.close();
            // The stream is always closed; if any step failed, the partial output is deleted.
            if (!done)
                m_output.delete();
        }
    }

    private ANEOutputStream open(boolean sign) throws IOException
    {
        ANEOutputStream stream = new ANEOutputStream();
        stream.open(m_output);
        if (sign)
            stream.setSigningKey(m_privateKey, m_certificateChain, m_timestampURL);
        return stream;
    }

    private static File existing(File file)
    {
        if (!file.exists())
            throw new IllegalArgumentException("File " + file.getPath() + " does not exist");
        return file;
    }

    private File m_extensionDescriptor;
    private File m_swc;
}
