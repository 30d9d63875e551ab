package com.adobe.ucf;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream helpers.
 */
public class Utils
{
    /**
     * Copies an input stream to an output stream (null: discards it) until its end, in array
     * writes.
     */
    public static class OutputEater extends Thread
    {
        public OutputEater(InputStream in, OutputStream out)
        {
            m_in = in;
            m_out = out;
            // As a daemon thread it never keeps the JVM alive, even while it is blocked on a
            // stream that does not end.
            setDaemon(true);
        }

        @Override
        public void run()
        {
            byte[] buffer = new byte[4096];
            try {
                int n;
                while ((n = m_in.read(buffer)) != -1) {
                    // With a null output the input is still read to its end; it is only thrown
                    // away.
                    if (m_out != null && n > 0) {
                        m_out.write(buffer, 0, n);
                        // Flushing after each chunk passes the output on as it arrives rather than
                        // when the stream ends.
                        m_out.flush();
                    }
                }
            } catch (IOException e) {
                // the stream ended
            }
        }

        private final InputStream m_in;
        private final OutputStream m_out;
    }
}
