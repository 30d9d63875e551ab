package llvm;

/** Placeholder until the AOT issue lands. */
public class Target
{
    public TargetMachine createTargetMachine(String triple, String features) { throw new UnsupportedOperationException(); }
}
