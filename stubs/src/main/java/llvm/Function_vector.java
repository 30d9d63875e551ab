package llvm;

/** Placeholder until the AOT issue lands. */
public class Function_vector
{
    public long size() { throw new UnsupportedOperationException(); }
    public Function get(int i) { throw new UnsupportedOperationException(); }
    public void delete() { throw new UnsupportedOperationException(); }
}
