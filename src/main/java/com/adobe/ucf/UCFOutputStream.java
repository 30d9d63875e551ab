package com.adobe.ucf;

import org.apache.commons.compress.archivers.zip.Zip64Mode;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.Date;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;

/**
 * Writes a package: a zip whose entries carry Unix modes, with a signature over the signed
 * entries written last.
 */
public abstract class UCFOutputStream
{
    /**
     * The high octal digits give the Unix file type (0100000 regular file, 040000 folder, 0120000
     * symlink) and the low three the rwx bits, so 0100644 is a regular file with mode rw-r--r--.
     */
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

    /**
     * Opens the package file; outputDir becomes its folder (a folder given is itself). The zip
     * file is created only when the first entry is written.
     */
    public void open(File output) throws IOException
    {
        m_output = output.getAbsoluteFile();
        outputDir = m_output.isDirectory() ? m_output : m_output.getParentFile();
        // The signer is made only once, so a key given by setSigningKey before open stays with the
        // signer that open keeps.
        if (codeSigner == null)
            codeSigner = getCodeSigner();
    }

    /** The key, chain and time stamp URL that finalizeSig signs with. */
    public void setSigningKey(PrivateKey key, Certificate[] chain, String timestampURL)
    {
        if (codeSigner == null)
            codeSigner = getCodeSigner();
        codeSigner.setSigningKey(key, chain, timestampURL);
    }

    public void addMimeTypeFile(String mimeType, boolean addToSignature) throws IOException
    {
        FileRecord record = new FileRecord(new Date());
        record.path = "mimetype";
        // The mimetype entry is always stored uncompressed and is written with the current time.
        addFile(record, new ByteArrayInputStream(mimeType.getBytes(StandardCharsets.US_ASCII)), addToSignature, false);
    }

    public void addFile(File file, String path, boolean addToSignature) throws IOException
    {
        addFile(file, path, addToSignature, determineFilePermissions(file));
    }

    public void addFile(File file, String path, boolean addToSignature, long permissions) throws IOException
    {
        FileRecord record = new FileRecord(new Date(file.lastModified()));
        record.path = path;
        record.permissions = permissions;
        try (InputStream in = new FileInputStream(file)) {
            addFile(record, in, addToSignature, true);
        }
    }

    public void addData(byte[] data, String path, Date date, boolean addToSignature, boolean compress) throws IOException
    {
        FileRecord record = new FileRecord(date);
        record.path = path;
        addFile(record, new ByteArrayInputStream(data), addToSignature, compress);
    }

    /**
     * The one path every entry takes: written at getZipPath(record) with the record's mode, every
     * byte shown to processBytes under record.path, and, when signed, its digest handed to the
     * code signer under record.path. A path ending in "/" is a folder entry.
     */
    protected void addFile(FileRecord record, InputStream data, boolean addToSignature, boolean compress) throws IOException
    {
        if (m_zip == null) {
            m_zip = new ZipArchiveOutputStream(m_output);
            // With Zip64Mode.Never, an entry or archive that would need Zip64 fields fails with an
            // exception instead of getting them.
            m_zip.setUseZip64(Zip64Mode.Never);
        }
        String zipPath = getZipPath(record);
        boolean folder = zipPath.endsWith("/");
        ZipArchiveEntry entry = new ZipArchiveEntry(zipPath);
        // A null date stamps the entry with the current time.
        entry.setTime(record.date != null ? record.date.getTime() : System.currentTimeMillis());
        // Every mode above fits in an int, so this cast loses nothing.
        entry.setUnixMode((int) record.permissions);
        MessageDigest digest = null;
        // Folder entries are never digested, so they never get a signature reference.
        if (addToSignature && !folder) {
            try {
                // The digest is made before the entry is opened, so a failure here leaves no
                // partial entry in the zip.
                digest = codeSigner.createDigest();
            } catch (GeneralSecurityException e) {
                throw new IOException(e.getMessage(), e);
            }
        }
        byte[] stored = null;
        if (folder || !compress) {
            // stored entries need their size and CRC before their bytes
            stored = folder ? new byte[0] : data.readAllBytes();
            CRC32 crc = new CRC32();
            crc.update(stored);
            entry.setMethod(ZipEntry.STORED);
            entry.setSize(stored.length);
            entry.setCrc(crc.getValue());
            // The input was read to its end above, so the loop below copies from the buffered
            // bytes instead.
            data = new ByteArrayInputStream(stored);
        } else {
            // For deflated entries the zip stream works out the size and CRC itself as the bytes
            // go through.
            entry.setMethod(ZipEntry.DEFLATED);
        }
        m_zip.putArchiveEntry(entry);
        byte[] buf = new byte[16384];
        int n;
        while ((n = data.read(buf)) != -1) {
            // processBytes and the digest see the uncompressed bytes under record.path, not under
            // the zip path.
            processBytes(record.path, buf, n);
            if (digest != null)
                digest.update(buf, 0, n);
            m_zip.write(buf, 0, n);
        }
        m_zip.closeArchiveEntry();
        // The reference is added only once the entry has been closed, so an entry whose write
        // throws is never referenced.
        if (digest != null)
            codeSigner.addReference(record.path, digest.digest());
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
        // The signature entry is not signed itself and covers only entries added before this call;
        // entries added afterwards are left outside it.
        addData(codeSigner.sign(), getSignaturesPath(), new Date(), false, true);
    }

    /** Finishes the zip, when one was begun. */
    public void close() throws IOException
    {
        if (m_zip != null) {
            m_zip.close();
            m_zip = null;
        }
    }

    protected File outputDir;
    protected CodeSigner codeSigner;
    private File m_output;
    private ZipArchiveOutputStream m_zip;
}
