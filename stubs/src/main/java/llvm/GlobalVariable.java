package llvm;

/** Placeholder until the AOT issue lands. */
public class GlobalVariable extends GlobalValue
{
    public void setInitializer(Object init) { throw new UnsupportedOperationException(); }
    public void eraseFromParent() { throw new UnsupportedOperationException(); }
}
