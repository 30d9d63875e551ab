/*
 * Writes application packages through ADTOutputStream, adding a SHA-256 hash entry after the
 * descriptor and, when validation is on, checking copied descriptors, icons and initial content.
 */
package com.adobe.air;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.zip.ZipEntry;

/**
 * Writes AIR, AIRI and AIRN packages: mimetype, META-INF/AIR/application.xml, META-INF/AIR/hash,
 * the files, and last the signature.
 */
public class AIROutputStream extends ADTOutputStream
{
    /** Writes the descriptor, then its hash. */
    @Override
    public void addApplicationDescriptor(ApplicationDescriptor descriptor, boolean sign) throws IOException
    {
        writeDescriptor(descriptor, sign);
        // The hash reads getApplicationDescriptor(), which writeDescriptor's super call has just
        // set, so the descriptor must be written first.
        addHashFile(ADT.PATH_HASH);
    }

    /** The hex SHA-256 of the descriptor's bytes. */
    @Override
    public void addHashFile(String path) throws IOException
    {
        try {
            StringBuilder hex = new StringBuilder();
            // Each digest byte becomes two lowercase hex digits, giving 64 ASCII characters; byte
            // -1 formats as ff and byte 10 as 0a.
            for (byte b : MessageDigest.getInstance("SHA-256").digest(getApplicationDescriptor().getBytes())) {
                hex.append(String.format("%02x", b));
            }
            // The hash is signed exactly when the last descriptor written was.
            addData(hex.toString().getBytes(StandardCharsets.US_ASCII), path, new Date(), m_signDescriptor, true);
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    @Override
    public void addInitialContentFromZipEntry(ZipEntry entry, InputStream data, long permissions) throws IOException
    {
        if (m_validate) {
            // Validation consumes the stream, so data must support mark and reset; reset rewinds
            // it so the copied file gets every byte.
            getApplicationDescriptor().validateInitialContent(data, m_validationParams.allowHTML);
            data.reset();
        }
        addFileFromZipEntry(entry, data, permissions);
    }

    @Override
    public void addIconFromZipEntry(ZipEntry entry, InputStream data, long permissions) throws IOException
    {
        if (m_validate) {
            getApplicationDescriptor().validateIcon(data, entry.getName(), m_validationParams.allowCrushedPNG);
            data.reset();
        }
        addFileFromZipEntry(entry, data, permissions);
    }

    /** Writes the copied descriptor; addAIRFile adds the hash after it. */
    @Override
    public void addDescriptorFromZipEntry(ZipEntry entry, InputStream data) throws IOException
    {
        // A copied descriptor is always written as signed, and is validated only after it is
        // written.
        writeDescriptor(new ApplicationDescriptor(data), true);
        if (m_validate)
            getApplicationDescriptor().validate(m_validationParams);
    }

    private void writeDescriptor(ApplicationDescriptor descriptor, boolean sign) throws IOException
    {
        super.addApplicationDescriptor(descriptor, sign);
        m_signDescriptor = sign;
        addData(descriptor.getBytes(), ADT.PATH_APP_DESCRIPTOR, new Date(), sign, true);
    }

    /**
     * Updated on every descriptor write; true before any.
     */
    private boolean m_signDescriptor = true;
}
