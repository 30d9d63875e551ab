// Stands in for the LLVM JNI compiler back end (no registry serves it).
package llvm;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** A file read into memory. */
public class MemoryBuffer
{
    final String text;

    private MemoryBuffer(String text) { this.text = text; }
    public static MemoryBuffer getFile(JNIStringRef path) throws IOException { return new MemoryBuffer(Files.readString(new File(path.data()).toPath())); }
    public void delete() {}
}
