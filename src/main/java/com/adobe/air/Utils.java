package com.adobe.air;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * File, process and format helpers shared by the packagers.
 */
public class Utils
{
    /** The jar (or class folder) this program runs from. */
    public static File getJarFile() throws IOException
    {
        try {
            // Going through toURI decodes escapes such as %20, so paths with spaces resolve.
            return new File(Utils.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        } catch (URISyntaxException e) {
            throw new IOException("unable to locate the program's jar", e);
        }
    }

    /** The SDK's lib folder: the folder that holds the jar. */
    public static File getSDKLibDir() throws IOException
    {
        // The path is made absolute first so a jar found by a relative path still has a parent.
        return getJarFile().getAbsoluteFile().getParentFile();
    }

    public static Process execSafely(File dir, List<String> args) throws IOException
    {
        // This overload quotes arguments and keeps the inherited environment unchanged.
        return execSafely(dir, args, true, null);
    }

    /** Starts a process; arguments are quoted (on Windows hosts only) when quoteArgs is set. */
    public static Process execSafely(File dir, List<String> args, boolean quoteArgs, Map<String, String> env) throws IOException
    {
        List<String> command = new ArrayList<String>();
        for (String arg : args) {
            command.add(quoteArgs ? quote(arg) : arg);
        }
        ProcessBuilder builder = new ProcessBuilder(command);
        if (dir != null)
            builder.directory(dir);
        if (env != null)
            builder.environment().putAll(env);
        return builder.start();
    }

    /**
     * Runs a tool with its error output joined to its output, and returns that output. A non-zero
     * exit is an ADTException with errorCode: failure (a format that may take the tool's exit
     * code) followed by the output.
     */
    public static String runTool(File dir, List<String> command, String failure, int errorCode) throws IOException
    {
        Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
        // All output is read before waitFor, so a tool cannot stall on a full pipe. Error output
        // is merged into the same stream.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        int exit;
        try {
            exit = process.waitFor();
        } catch (InterruptedException e) {
            process.destroy();
            throw new IOException("interrupted while running " + command.get(0), e);
        }
        if (exit != 0)
            throw new ADTException((String.format(failure, exit) + output).trim(), errorCode);
        return output;
    }

    /** Drains a process's output and error streams so that it cannot block on a full pipe. */
    public static void consumeOutput(Process process)
    {
        new com.adobe.ucf.Utils.OutputEater(process.getInputStream(), null).start();
        new com.adobe.ucf.Utils.OutputEater(process.getErrorStream(), null).start();
    }

    /** Quotes an argument that holds spaces on Windows hosts; elsewhere it is unchanged. */
    public static String quote(String s)
    {
        // Only arguments with a space and no leading quote are wrapped, e.g. C:\Program Files\a
        // becomes "C:\Program Files\a".
        if (System.getProperty("os.name").indexOf("Windows") != -1 && s.indexOf(' ') != -1 && !s.startsWith("\""))
            return "\"" + s + "\"";
        return s;
    }

    /** Adds the extension (given with or without its dot) when the name lacks it. */
    public static File getFileWithExtension(String name, String ext)
    {
        if (ext == null || ext.length() == 0)
            return new File(name);
        String dotted = ext.startsWith(".") ? ext : "." + ext;
        // The check ignores case: ("App.AIR", "air") keeps App.AIR, and ("app", ".air") gives
        // app.air.
        if (name.toLowerCase().endsWith(dotted.toLowerCase()))
            return new File(name);
        return new File(name + dotted);
    }

    /** The text of a zip's mimetype entry; null when the file is no zip or has none. */
    public static String getMimetype(File file)
    {
        try (ZipFile zip = new ZipFile(file)) {
            ZipEntry entry = zip.getEntry("mimetype");
            if (entry == null)
                return null;
            try (InputStream in = zip.getInputStream(entry)) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            // A missing file, a file that is not a zip and a read error all give null.
            return null;
        }
    }

    /** The version byte of a SWF header (FWS, CWS or ZWS). */
    public static int getSWFVersion(File swf) throws InvalidInputException
    {
        try (DataInputStream in = new DataInputStream(new FileInputStream(swf))) {
            byte[] header = new byte[4];
            // A file shorter than four bytes ends in EOFException, which is reported as not a SWF.
            in.readFully(header);
            if (!isSWFHeader(header))
                throw new InvalidInputException(swf.getName() + " is not a SWF file");
            // The byte is masked to 0-255, e.g. 0x0A gives 10.
            return header[3] & 0xff;
        } catch (InvalidInputException e) {
            throw e;
        } catch (IOException e) {
            throw new InvalidInputException(swf.getName() + " is not a SWF file");
        }
    }

    /** Whether the bytes start as a SWF does: FWS, CWS or ZWS. */
    public static boolean isSWFHeader(byte[] header)
    {
        // The header needs at least three bytes.
        return (header[0] == 'F' || header[0] == 'C' || header[0] == 'Z') && header[1] == 'W' && header[2] == 'S';
    }

    public static String stringJoin(String[] items, String delimiter)
    {
        return String.join(delimiter, items);
    }

    public static void writeOut(InputStream in, File out) throws IOException
    {
        try (OutputStream os = new FileOutputStream(out)) {
            in.transferTo(os);
        }
    }

    public static void copyTo(File from, File to) throws IOException
    {
        Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /** Deletes a file or a folder with all it holds; true when it is gone. */
    public static boolean deleteAll(File file)
    {
        // A symbolic link is deleted itself and never followed into its target.
        File[] children = Files.isSymbolicLink(file.toPath()) ? null : file.listFiles();
        if (children != null) {
            for (File child : children)
                deleteAll(child);
        }
        // Failures on children are not reported, so the result reflects this file alone. A file
        // that is already missing counts as deleted.
        return file.delete() || !file.exists();
    }
}
