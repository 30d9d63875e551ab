package llvm;

/** Placeholder until the AOT issue lands. */
public class Module
{
    public LLVMContext getContext() { throw new UnsupportedOperationException(); }
    public Function_vector getFunctionList() { throw new UnsupportedOperationException(); }
    public GlobalVariable_vector getGlobalList() { throw new UnsupportedOperationException(); }
    public Function getFunction(JNIStringRef n) { throw new UnsupportedOperationException(); }
    public GlobalVariable getGlobalVariable(JNIStringRef n) { throw new UnsupportedOperationException(); }
    public String getTargetTriple() { throw new UnsupportedOperationException(); }
    public void dropAllReferences() { throw new UnsupportedOperationException(); }
    public void delete() { throw new UnsupportedOperationException(); }
}
