package llvm;

/** Placeholder until the AOT issue lands. */
public class PassManager
{
    public void add(Pass p) { throw new UnsupportedOperationException(); }
    public void run(Module m) { throw new UnsupportedOperationException(); }
    public void delete() { throw new UnsupportedOperationException(); }
}
