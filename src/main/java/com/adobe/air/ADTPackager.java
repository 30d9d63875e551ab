package com.adobe.air;

import com.adobe.ucf.ISigner;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Base of the packagers: the output, the signing key, and the source files as a sorted map from
 * package path to file.
 */
public abstract class ADTPackager implements ISigner
{
    public void setOutput(File output) throws IOException
    {
        // Made absolute so that a bare name such as "out.air" still has a parent folder to check.
        File file = output.getAbsoluteFile();
        File dir = file.getParentFile();
        // The folder must already exist and be writable, so a bad output fails here and not after
        // the package has been half written.
        if (dir == null || !dir.isDirectory() || !dir.canWrite())
            throw new FileNotFoundException("output directory is not writable: " + dir);
        // An existing file is overwritten, so it must be a writable plain file and not a folder.
        if (file.exists() && (file.isDirectory() || !file.canWrite()))
            throw new IOException("output file is not writable: " + file);
        m_output = file;
    }

    public void setPrivateKey(PrivateKey key)
    {
        m_privateKey = key;
    }

    public void setCertificateChain(Certificate[] chain)
    {
        m_certificateChain = chain;
    }

    public void setTimestampURL(String url)
    {
        m_timestampURL = url;
    }

    public void setValidate(boolean validate)
    {
        m_validate = validate;
    }

    public void setValidateExtensions(boolean validate)
    {
        m_validateExtensions = validate;
    }

    /** The unsigned package that -sign signs. */
    public void setIntermediateFile(File file)
    {
        m_intermediateFile = file;
    }

    public void setMigrationSigner(AIRMigrationSigner signer)
    {
        m_migrationSigner = signer;
    }

    /**
     * Adds a file, or a folder with all it holds, at its path relative to root (a file outside
     * root goes in under its name).
     */
    public void addSourceFileOrDir(File file, File root) throws InvalidInputException
    {
        // A relative file is taken against root. Normalizing removes "." and "..", so the relative
        // path below is exact: root /a and file b/../c.txt give /a/c.txt and the path "c.txt".
        File source = (file.isAbsolute() ? file : new File(root, file.getPath())).toPath().toAbsolutePath().normalize().toFile();
        String path = root.toPath().toAbsolutePath().normalize().relativize(source.toPath()).toString().replace(File.separatorChar, '/');
        // A file outside root relativizes to a path starting with "..", such as "../x/y.png". It
        // goes in at the top level under its own name, "y.png".
        if (path.startsWith(".."))
            path = source.getName();
        addSourceWithPath(source, path);
    }

    /** Adds a file, or a folder with all it holds, under the given package path. */
    public void addSourceWithPath(File file, String path) throws InvalidInputException
    {
        if (!file.exists())
            throw new InvalidInputException("File " + file.getPath() + " does not exist");
        // listFiles gives null for a plain file, so a null here marks a leaf to add.
        File[] children = file.listFiles();
        if (children == null) {
            // A later add under the same path replaces the earlier file.
            m_sources.put(path, file.getAbsoluteFile());
            return;
        }
        for (File child : children) {
            // An empty path, meaning the folder itself is the package root, puts its children at
            // the top with no leading slash.
            addSourceWithPath(child, path.length() == 0 ? child.getName() : path + "/" + child.getName());
        }
    }

    /** Writes the signed package. */
    public abstract void createPackage() throws IOException, GeneralSecurityException;

    /** Writes the unsigned package (-prepare). */
    public abstract void createIntermediate() throws IOException, GeneralSecurityException;

    /** Releases what the packager holds open. */
    public void close()
    {
    }

    protected File m_output;
    protected PrivateKey m_privateKey;
    protected Certificate[] m_certificateChain;
    protected String m_timestampURL;
    protected boolean m_validate = true;
    protected boolean m_validateExtensions = true;
    protected File m_intermediateFile;
    protected AIRMigrationSigner m_migrationSigner;
    /**
     * Sorted by package path, so the packagers write entries in a stable order.
     */
    protected SortedMap<String, File> m_sources = new TreeMap<String, File>();
}
