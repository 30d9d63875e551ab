package llvm;

/** Placeholder until the AOT issue lands. */
public class TargetData extends Pass
{
    public TargetData(Module m) { throw new UnsupportedOperationException(); }
    public TargetData(TargetData td) { throw new UnsupportedOperationException(); }
}
