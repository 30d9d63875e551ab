/*
 * Runs the jar for -version, -help, no arguments and an unknown option, and checks the exit code
 * and the start of the output for each. It then checks how -checkstore handles a missing store
 * type, a wrong password, an absent keystore and a password typed at a prompt. In these runs exit
 * 0 means success and 2 a usage error, and a wrong password or a missing keystore gives 9.
 */
package com.adobe.air;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The commands that need no input, and the signing options, through the jar. */
public class CommandLineIT
{
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void version() throws Exception
    {
        Adt r = Adt.run(tmp.getRoot(), null, "-version");
        assertEquals(0, r.exit);
        // The exact version string is pinned, so it must change whenever the tool's version does.
        assertEquals("15.0.0.249", r.out.trim());
    }

    @Test
    public void help() throws Exception
    {
        Adt r = Adt.run(tmp.getRoot(), null, "-help");
        assertEquals(0, r.exit);
        assertTrue(r.out.startsWith("usage:") && r.out.contains("adt -checkstore SIGNING_OPTIONS"));
    }

    @Test
    public void noArguments() throws Exception
    {
        Adt r = Adt.run(tmp.getRoot(), null);
        assertEquals(2, r.exit);
        assertTrue(r.out, r.out.contains("Copyright") && r.out.contains("No arguments were found\nusage:"));
    }

    @Test
    public void unexpectedArgument() throws Exception
    {
        Adt r = Adt.run(tmp.getRoot(), null, "-bogus");
        assertEquals(2, r.exit);
        assertTrue(r.out.startsWith("unexpected argument -bogus\nusage:"));
    }

    @Test
    public void signingOptions() throws Exception
    {
        File dir = tmp.getRoot();
        // keytool builds a real PKCS#12 store for the runs below, and its -storepass matches the
        // password they use.
        Adt.tool(dir, "keytool", "-genkeypair", "-keyalg", "RSA", "-alias", "k", "-dname", "CN=T", "-storetype", "pkcs12",
                 "-keystore", "ks.p12", "-storepass", "secret");

        Adt r = Adt.run(dir, null, "-checkstore", "-keystore", "ks.p12", "-storepass", "secret");
        assertEquals(2, r.exit);
        // Without -storetype the run stops at option checking with exit 2.
        assertTrue(r.out.startsWith("-storetype is required"));

        r = Adt.run(dir, null, "-checkstore", "-storetype", "pkcs12", "-keystore", "ks.p12", "-storepass", "wrong");
        assertEquals(9, r.exit);

        r = Adt.run(dir, null, "-checkstore", "-storetype", "jks", "-keystore", "missing.jks", "-storepass", "secret");
        assertEquals(9, r.exit);
        assertTrue(r.out.startsWith("keystore file not found"));

        // Leaving out -storepass makes the tool prompt for the password. The second argument of
        // Adt.run supplies the reply, and the prompt text appears in the output ahead of the
        // result.
        r = Adt.run(dir, "secret\n", "-checkstore", "-storetype", "pkcs12", "-keystore", "ks.p12");
        assertEquals(r.out, 0, r.exit);
        assertTrue(r.out.startsWith("password: ") && r.out.contains("valid password"));
    }
}
