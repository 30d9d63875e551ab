// Stands in for the LLVM JNI compiler back end (no registry serves it).
package llvm;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

/** An output file. */
public class raw_fd_ostream
{
    final Writer w;

    private raw_fd_ostream(Writer w) { this.w = w; }
    public static raw_fd_ostream create(String path) throws IOException { return new raw_fd_ostream(new FileWriter(path)); }
    public void flush() throws IOException { w.flush(); }
    public void close() throws IOException { w.close(); }
    public void delete() {}
}
