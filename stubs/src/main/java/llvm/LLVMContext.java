package llvm;

/** Placeholder until the AOT issue lands. */
public class LLVMContext
{
    public LLVMContext() { throw new UnsupportedOperationException(); }
    public void delete() { throw new UnsupportedOperationException(); }
}
