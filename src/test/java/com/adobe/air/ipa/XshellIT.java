/*
 * Runs adt.jar from a fake SDK in a child JVM through Adt.exec, with the OS name adt should see,
 * and checks exit codes, printed commands and output files. Each test gets a folder with a
 * three-byte hello.abc and empty out and dry folders; out keeps the captured text, which the
 * assertions print on failure.
 */
package com.adobe.air.ipa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adobe.air.Adt;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** -Xshell through the jar, as on a Mac: the default compiler, the legacy chain and the mistakes. */
public class XshellIT
{
    /**
     * Absolute so the path still holds for the child, which resolves hello.abc and out against the
     * per-test folder.
     */
    private static final File SDK = new File("stubs/sdk").getAbsoluteFile();
    private static final String MAC = "Mac OS X";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File dir;
    private String out;

    @Before
    public void abc() throws Exception
    {
        dir = tmp.newFolder();
        Files.writeString(new File(dir, "hello.abc").toPath(), "ABC");
        new File(dir, "out").mkdir();
        new File(dir, "dry").mkdir();
    }

    private int adt(File sdk, String os, String... args) throws Exception
    {
        List<String> cmd = new ArrayList<String>(Arrays.asList("java", "-jar", new File(sdk, "lib/adt.jar").getPath(), "-Xshell"));
        cmd.addAll(Arrays.asList(args));
        Adt r = Adt.exec(dir, os, null, cmd);
        out = r.out;
        return r.exit;
    }

    private File out(String name)
    {
        return new File(dir, "out/" + name);
    }

    @Test
    public void compilesAndLinksTheShellApp() throws Exception
    {
        assertEquals(out, 0, adt(SDK, MAC, "-Xsdk", "arm-shell", "-Xverbose", "1", "-Xoutput", "out", "hello.abc"));
        assertTrue(out, out.contains("compile-abc -arch armv7 -builtin ") && out.contains("as-arm -arch armv7 -o hello-0.o hello-0.s")
                && out.contains("ld64 -pie -ObjC -dead_strip -Z -arch armv7 "));
        byte[] exe = Files.readAllBytes(out("hello").toPath());
        ByteBuffer b = ByteBuffer.wrap(exe).order(ByteOrder.LITTLE_ENDIAN);
        // 0xfeedface read little-endian marks a 32-bit Mach-O file.
        assertEquals(0xfeedface, b.getInt(0));
        assertEquals(12, b.getInt(4)); // ARM
        assertEquals(2, b.getInt(12)); // MH_EXECUTE
        // The 28-byte header plus two section-less 56-byte segment commands puts this load command
        // at 140; its dataoff sits at 148.
        assertEquals(0x1d, b.getInt(140)); // LC_CODE_SIGNATURE after __TEXT and __LINKEDIT
        // So the signature data takes the last 32768 bytes of the file.
        assertEquals(exe.length - 32768, b.getInt(148));
        // The executable must contain the ABC's name followed by its size, 3.
        assertTrue(new String(exe, StandardCharsets.ISO_8859_1).contains("\"hello.abc\", 3"));

        assertEquals(out, 0, adt(SDK, MAC, "-Xsdk", "arm-shell", "-Xdryrun", "-Xverbose", "1", "-Xoutput", "dry", "hello.abc"));
        assertTrue(out, out.contains("compile-abc -arch armv7 ") && out.contains("ld64 -pie "));
        // A dry run still prints the commands but must leave neither the executable nor the
        // intermediate assembly.
        assertFalse(new File(dir, "dry/hello").exists() || new File(dir, "dry/hello.tmp/hello-0.s").exists());
    }

    @Test
    public void legacyChainRunsInChildJvms() throws Exception
    {
        assertEquals(out, 0, adt(SDK, MAC, "-Xsdk", "arm-shell", "-Xverbose", "1", "-Xoutput", "out", "-useLegacyAOT", "yes", "hello.abc"));
        // The legacy chain announces each step as an ADT class it invokes, so all four must
        // appear.
        for (String step : new String[] { "BitcodeGenerator", "BitcodeOptimizer", "BitcodeTrimmer", "ASMGenerator" })
            assertTrue(out, out.contains("# invoking ADT com.adobe.air.ipa." + step));
        assertTrue(Files.readString(out("hello.tmp/hello-0.asm").toPath()).contains(".func abcMethod_hello.abc"));
        assertTrue(out("hello").length() > 32768);
    }

    @Test
    public void mistakes() throws Exception
    {
        adt(SDK, MAC, "-Xsdk", "arm", "hello.abc");
        assertTrue(out, out.contains("Invalid target 'arm'"));
        adt(SDK, "Linux", "-Xsdk", "arm-shell", "hello.abc");
        assertTrue(out, out.contains("Functionality not supported on : Linux"));

        File sdk = tmp.newFolder("sdk");
        try (Stream<Path> files = Files.walk(SDK.toPath()))
        {
            // The cast lets the walked stream feed a for loop while try-with-resources still
            // closes it.
            for (Path p : (Iterable<Path>) files::iterator)
                if (!p.toString().endsWith("as-arm") && !Files.isDirectory(p))
                {
                    Path to = sdk.toPath().resolve(SDK.toPath().relativize(p));
                    Files.createDirectories(to.getParent());
                    // COPY_ATTRIBUTES keeps file permissions such as the executable bits.
                    Files.copy(p, to, StandardCopyOption.COPY_ATTRIBUTES);
                }
        }
        // The copy lacks only as-arm, so adt must name the missing assembler by its full path.
        adt(sdk, MAC, "-Xsdk", "arm-shell", "hello.abc");
        assertTrue(out, out.contains("SDK is missing a GPL component: " + sdk + "/lib/aot/bin/as/as-arm"));

        // an assembler failure in a compile task of the legacy chain fails the build
        File as = new File(sdk, "lib/aot/bin/as/as-arm");
        // The wrapper exits 1 when its arguments mention hello-0.o and otherwise runs the as-arm
        // in SDK, so only that assembly step fails.
        Files.writeString(as.toPath(), "#!/bin/sh\ncase \"$*\" in *hello-0.o*) exit 1;; esac\nexec " + SDK + "/lib/aot/bin/as/as-arm \"$@\"\n");
        as.setExecutable(true);
        // The failure must surface from the child ADT step as exit code 12.
        assertEquals(out, 12, adt(sdk, MAC, "-Xsdk", "arm-shell", "-Xoutput", "out", "-useLegacyAOT", "yes", "hello.abc"));
        assertTrue(out, out.contains("compile failure: Compilation failed while executing : ADT"));
    }
}
