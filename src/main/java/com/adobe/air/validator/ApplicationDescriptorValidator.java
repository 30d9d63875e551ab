/*
 * Checks the files the descriptor points to in the package, not just its XML. The root content
 * must start like a SWF, or be an HTML page where allowed. Each icon must be a PNG whose header
 * size equals the size its descriptor entry names. Subclasses supply appIcons and initialContent.
 * Paths are looked up in the sources map and problems go to error as numbered messages, with read
 * failures becoming 302 or 304.
 */
package com.adobe.air.validator;

import com.adobe.air.ApplicationDescriptor;
import com.adobe.air.Message;
import com.adobe.air.Utils;

import java.awt.Dimension;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.SortedMap;

/**
 * Base of the application descriptor validators: the checks on the files the descriptor names
 * (root content, icons) and the values derived from the namespace.
 */
public abstract class ApplicationDescriptorValidator extends DescriptorValidator
{
    private static final byte[] PNG_SIGNATURE = { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' };
    /**
     * Chunk type codes, compared with the big-endian int read after each chunk length; a
     * CHUNK_CGBI chunk is rejected unless crushed PNGs are allowed.
     */
    private static final int CHUNK_IHDR = 0x49484452;
    private static final int CHUNK_CGBI = 0x43674249;

    /** Icon size to icon path. */
    public abstract Map<Integer, String> appIcons();

    public abstract String initialContent();

    /** The highest SWF version whose API version is within the namespace's. */
    public int getMaximumSWFVersion()
    {
        int api = ApplicationDescriptor.GetAPIVersionForNSURI(namespace());
        // Counting down from 26, the first SWF version whose platform API version does not exceed
        // the namespace's is the highest; if none from 26 to 10 qualifies, 9 is returned
        // unchecked.
        for (int swf = 26; swf > 9; swf--) {
            if (ApplicationDescriptor.GetPlatformAPIVersion(null, swf) <= api)
                return swf;
        }
        return 9;
    }

    public String getLSMinimumSystemVersion()
    {
        return "10.6";
    }

    public File getRootContentFile(SortedMap<String, File> sources) throws DescriptorValidationException
    {
        // Unlike validateRootContentFile, a null content or a path missing from sources throws at
        // once, with the path (possibly null) in message 301.
        String content = initialContent();
        File file = content == null ? null : sources.get(content);
        if (file == null)
            throw new DescriptorValidationException(new Message(301, Message.ERROR, new String[] { content }));
        return file;
    }

    public void validateRootContentFile(SortedMap<String, File> sources, boolean allowHTML) throws DescriptorValidationException
    {
        String content = initialContent();
        if (content == null)
            return;
        File file = sources.get(content);
        if (file == null) {
            error(301, content);
            return;
        }
        // Only I/O failures become error 302; a DescriptorValidationException from the stream
        // check is rethrown unchanged.
        try (InputStream in = new FileInputStream(file)) {
            validateRootContentFile(in, allowHTML);
        } catch (DescriptorValidationException e) {
            throw e;
        } catch (IOException e) {
            error(302, content);
        }
    }

    /** The content must start with a SWF header, unless HTML is allowed and it is named .htm(l). */
    public void validateRootContentFile(InputStream content, boolean allowHTML) throws DescriptorValidationException
    {
        byte[] header = new byte[3];
        try {
            new DataInputStream(content).readFully(header);
        } catch (IOException e) {
            // readFully may have filled part of the array before failing on a stream under three
            // bytes, so a fresh array replaces it.
            header = new byte[3];
        }
        boolean swf = Utils.isSWFHeader(header);
        // Matches .htm, .html, .xhtm and .xhtml in any letter case, e.g. Main.XHTML, but not
        // page.html5.
        boolean html = allowHTML && initialContent() != null && initialContent().toLowerCase().matches(".*\\.x?html?");
        if (!swf && !html)
            error(302, initialContent());
    }

    public void validateImageFiles(SortedMap<String, File> sources, boolean allowCrushedPNG) throws DescriptorValidationException
    {
        // A path missing from sources gives error 303 and the loop goes on to the next icon.
        for (String icon : getIcons()) {
            File file = sources.get(icon);
            if (file == null) {
                error(303, icon);
                continue;
            }
            try (InputStream in = new FileInputStream(file)) {
                validateImage(in, icon, allowCrushedPNG);
            } catch (DescriptorValidationException e) {
                throw e;
            } catch (IOException e) {
                error(304, icon);
            }
        }
    }

    /** A PNG (crushed only where allowed) whose size is the one the descriptor declares for it. */
    public void validateImage(InputStream image, String name, boolean allowCrushedPNG) throws DescriptorValidationException
    {
        try {
            DataInputStream in = new DataInputStream(image);
            byte[] signature = new byte[8];
            in.readFully(signature);
            if (!Arrays.equals(signature, PNG_SIGNATURE)) {
                error(304, name);
                return;
            }
            int length = in.readInt();
            int type = in.readInt();
            // A CgBI chunk comes before IHDR; its data and four-byte CRC are skipped (length + 4),
            // then the next chunk's length is discarded and its type read.
            if (type == CHUNK_CGBI) {
                if (!allowCrushedPNG) {
                    error(308, name);
                    return;
                }
                in.skipNBytes(length + 4L);
                in.readInt();
                type = in.readInt();
            }
            if (type != CHUNK_IHDR) {
                error(304, name);
                return;
            }
            // IHDR's first two ints are width and height; a 32x32 file declared as image48x48
            // gives error 305 with "32x32" and "48x48".
            int width = in.readInt();
            int height = in.readInt();
            Dimension declared = getIconDimension(name);
            if (declared != null && (declared.width != width || declared.height != height))
                error(305, name, width + "x" + height, declared.width + "x" + declared.height);
        } catch (DescriptorValidationException e) {
            throw e;
        } catch (IOException e) {
            error(304, name);
        }
    }

    /** All icon paths the descriptor names. */
    public Collection<String> getIcons()
    {
        return new ArrayList<String>(appIcons().values());
    }

    /** The declared size of an icon path, or null when the path is not an icon. */
    public Dimension getIconDimension(String icon)
    {
        // Linear search by path; a path listed under several sizes gets the first key in iteration
        // order, the smallest for ApplicationDescriptorValidator10's TreeMap.
        for (Map.Entry<Integer, String> entry : appIcons().entrySet()) {
            if (entry.getValue().equals(icon))
                return new Dimension(entry.getKey(), entry.getKey());
        }
        return null;
    }
}
