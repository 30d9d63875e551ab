package llvm;

/** Placeholder until the AOT issue lands. */
public class MemoryBuffer
{
    public static MemoryBuffer getFile(JNIStringRef path) { throw new UnsupportedOperationException(); }
    public void delete() { throw new UnsupportedOperationException(); }
}
