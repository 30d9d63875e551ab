// Stands in for the LLVM JNI compiler back end (no registry serves it).
package llvm;

import java.io.IOException;

/** Writes to a raw_fd_ostream. */
public class formatted_raw_ostream
{
    private final raw_fd_ostream os;

    public formatted_raw_ostream(raw_fd_ostream os) { this.os = os; }
    void write(String s) throws IOException { os.w.write(s); }
    public void flush() throws IOException { os.flush(); }
    public void delete() {}
}
