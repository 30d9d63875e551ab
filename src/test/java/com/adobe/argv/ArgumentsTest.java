/*
 * Moves an Arguments cursor over four words, through the UsageError past the end and back after
 * reset.
 */
package com.adobe.argv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class ArgumentsTest
{
    @Test
    public void cursor() throws Exception
    {
        Arguments args = new Arguments(new String[] { "-a", "x", "-target", "apk" });
        assertTrue(args.seek("-target"));
        assertEquals("-target", args.accept());
        assertEquals("apk", args.accept());
        assertFalse(args.peek());
        // Past the end, next gives an empty string, while accept throws.
        assertEquals("", args.next());
        try {
            args.accept();
            fail("accept past the end");
        } catch (UsageError e) {
            assertEquals(2, e.getExitCode());
        }
        args.reset();
        assertFalse(args.seek("-missing"));
        // next does not advance: after it and a failed acceptEquals("x"), -a is still the current
        // word.
        assertEquals("-a", args.next());
        assertFalse(args.acceptEquals("x"));
        assertTrue(args.acceptEquals("-a"));
        assertEquals("x", args.accept("x"));
    }
}
