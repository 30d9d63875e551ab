package llvm;

/** Placeholder until the AOT issue lands. */
public class Linker
{
    public Linker(JNIStringRef name, Module m, int verbose) { throw new UnsupportedOperationException(); }
    public void LinkInArchive(String f) { throw new UnsupportedOperationException(); }
    public void LinkInFile(String f) { throw new UnsupportedOperationException(); }
    public Module releaseModule() { throw new UnsupportedOperationException(); }
    public void delete() { throw new UnsupportedOperationException(); }
}
