package llvm;

/** Placeholder until the AOT issue lands. */
public class FunctionPassManager
{
    public static FunctionPassManager create(Module m) { throw new UnsupportedOperationException(); }
    public void add(Pass p) { throw new UnsupportedOperationException(); }
    public void doInitialization() { throw new UnsupportedOperationException(); }
    public void run(Function f) { throw new UnsupportedOperationException(); }
    public void doFinalization() { throw new UnsupportedOperationException(); }
    public void delete() { throw new UnsupportedOperationException(); }
}
