package llvm;

/** Placeholder until the AOT issue lands. */
public class GlobalValue_vector
{
    public GlobalValue_vector() { throw new UnsupportedOperationException(); }
    public void add(GlobalValue v) { throw new UnsupportedOperationException(); }
    public long size() { throw new UnsupportedOperationException(); }
    public GlobalValue get(int i) { throw new UnsupportedOperationException(); }
    public void delete() { throw new UnsupportedOperationException(); }
}
