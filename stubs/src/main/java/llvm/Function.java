package llvm;

/** Placeholder until the AOT issue lands. */
public class Function extends GlobalValue
{
    public long getNumUses() { throw new UnsupportedOperationException(); }
    public void setOnlyReadsMemory(boolean b) { throw new UnsupportedOperationException(); }
    public void setDoesNotAccessMemory(boolean b) { throw new UnsupportedOperationException(); }
    public void addFnAttr(int a) { throw new UnsupportedOperationException(); }
    public void removeFnAttr(int a) { throw new UnsupportedOperationException(); }
    public void deleteBody() { throw new UnsupportedOperationException(); }
}
