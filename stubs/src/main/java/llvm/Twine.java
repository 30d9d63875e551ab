package llvm;

/** Placeholder until the AOT issue lands. */
public class Twine
{
    public Twine(JNIStringRef s) { throw new UnsupportedOperationException(); }
    public void delete() { throw new UnsupportedOperationException(); }
}
