package com.adobe.air;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Runs the built jar as a user does, in a given folder; keeps the exit code and the output. */
public class Adt
{
    /**
     * The path is relative to the folder the tests are started from.
     */
    public static final String JAR = new File("stubs/sdk/lib/adt.jar").getAbsolutePath();

    public int exit;
    public String out;

    /** Runs {@code java -jar adt.jar args} in dir, with stdin as standard input (null: none). */
    public static Adt run(File dir, String stdin, String... args) throws Exception
    {
        List<String> cmd = new ArrayList<String>(Arrays.asList("java", "-jar", JAR));
        cmd.addAll(Arrays.asList(args));
        return exec(dir, null, stdin, cmd);
    }

    /**
     * Runs cmd in dir, its JVMs told that the host is os (null: the real host), with stdin as
     * standard input (null: none).
     */
    public static Adt exec(File dir, String os, String stdin, List<String> cmd) throws Exception
    {
        ProcessBuilder pb = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true);
        // The caller's JAVA_TOOL_OPTIONS never reach the child; when os is given it is set again,
        // quoted so that a name with spaces stays a single option.
        pb.environment().remove("JAVA_TOOL_OPTIONS");
        if (os != null)
            pb.environment().put("JAVA_TOOL_OPTIONS", "\"-Dos.name=" + os + "\"");
        Process p = pb.start();
        // Standard input is closed right away, so the child sees end of input even when nothing
        // was written.
        try (OutputStream in = p.getOutputStream()) {
            if (stdin != null)
                in.write(stdin.getBytes(StandardCharsets.UTF_8));
        }
        Adt result = new Adt();
        // The output is read in full before waitFor so that a full pipe cannot stall the child.
        result.out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        result.exit = p.waitFor();
        return result;
    }

    /** Runs a command (keytool, say) in dir and fails unless it exits 0. */
    public static void tool(File dir, String... cmd) throws Exception
    {
        Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // A non-zero exit fails the test, with the command line and its output in the message.
        if (p.waitFor() != 0)
            throw new AssertionError(String.join(" ", cmd) + ": " + out);
    }
}
