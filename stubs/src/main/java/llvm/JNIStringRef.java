package llvm;

/** Placeholder until the AOT issue lands. */
public class JNIStringRef
{
    public JNIStringRef(String s) { throw new UnsupportedOperationException(); }
    public String data() { throw new UnsupportedOperationException(); }
    public void delete() { throw new UnsupportedOperationException(); }
}
