package com.adobe.ucf;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.Date;

/**
 * Writes a package: a zip whose entries carry Unix modes, with a signature over the signed
 * entries written last.
 */
public abstract class UCFOutputStream
{
    public static final long DEFAULT_FILE_PERMISSONS = 0100644;
    public static final long EXECUTABLE_FILE_PERMISSIONS = 0100755;
    public static final long FOLDER_FILE_PERMISSIONS = 040755;
    public static final long SYMLINK_FILE_PERMISSIONS = 0120755;

    /** One entry to write. */
    public static class FileRecord
    {
        public FileRecord(Date date)
        {
            this.date = date;
        }

        public FileRecord(FileRecord other)
        {
            this.date = other.date;
            this.path = other.path;
            this.permissions = other.permissions;
            this.absolute = other.absolute;
        }

        public Date date;
        public String path;
        public long permissions = DEFAULT_FILE_PERMISSONS;
        /** Written at its path as it is, without the prefix getZipPath may add. */
        public boolean absolute;
    }

    /** Opens the package file; outputDir becomes its folder. */
    public void open(File output) throws IOException
    {
        throw new UnsupportedOperationException();
    }

    /** The key, chain and time stamp URL that finalizeSig signs with. */
    public void setSigningKey(PrivateKey key, Certificate[] chain, String timestampURL)
    {
        throw new UnsupportedOperationException();
    }

    public void addMimeTypeFile(String mimeType, boolean addToSignature) throws IOException
    {
        throw new UnsupportedOperationException();
    }

    public void addFile(File file, String path, boolean addToSignature) throws IOException
    {
        addFile(file, path, addToSignature, determineFilePermissions(file));
    }

    public void addFile(File file, String path, boolean addToSignature, long permissions) throws IOException
    {
        throw new UnsupportedOperationException();
    }

    public void addData(byte[] data, String path, Date date, boolean addToSignature, boolean compress) throws IOException
    {
        throw new UnsupportedOperationException();
    }

    /** The one path every entry takes. */
    protected void addFile(FileRecord record, InputStream data, boolean addToSignature, boolean compress) throws IOException
    {
        throw new UnsupportedOperationException();
    }

    protected String getZipPath(FileRecord record)
    {
        return record.path;
    }

    protected long determineFilePermissions(File file)
    {
        return file.canExecute() ? EXECUTABLE_FILE_PERMISSIONS : DEFAULT_FILE_PERMISSONS;
    }

    protected CodeSigner getCodeSigner()
    {
        return new CodeSigner();
    }

    protected String getSignaturesPath()
    {
        return "META-INF/signatures.xml";
    }

    /** Sees every byte written for an entry. */
    protected void processBytes(String path, byte[] bytes, int numBytes)
    {
    }

    /** Writes the signature made of the digests of the signed entries so far. */
    public void finalizeSig() throws IOException, GeneralSecurityException
    {
        throw new UnsupportedOperationException();
    }

    public void close() throws IOException
    {
        throw new UnsupportedOperationException();
    }

    protected File outputDir;
    protected CodeSigner codeSigner;
}
