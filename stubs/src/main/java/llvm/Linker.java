// Stands in for the LLVM JNI compiler back end (no registry serves it).
package llvm;

import java.io.File;
import java.io.IOException;

/** Links bitcode libraries into a module (Module.linkIn). */
public class Linker
{
    private final Module m;

    public Linker(JNIStringRef name, Module m, int verbose) { this.m = m; }
    public void LinkInArchive(String f) throws IOException { m.linkIn(new File(f)); }
    public void LinkInFile(String f) throws IOException { m.linkIn(new File(f)); }
    public Module releaseModule() { return m; }
    public void delete() {}
}
