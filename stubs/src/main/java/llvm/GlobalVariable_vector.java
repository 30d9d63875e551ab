package llvm;

/** Placeholder until the AOT issue lands. */
public class GlobalVariable_vector
{
    public long size() { throw new UnsupportedOperationException(); }
    public GlobalVariable get(int i) { throw new UnsupportedOperationException(); }
    public void delete() { throw new UnsupportedOperationException(); }
}
