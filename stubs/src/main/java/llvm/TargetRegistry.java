package llvm;

/** Placeholder until the AOT issue lands. */
public class TargetRegistry
{
    public static Target lookupTarget(String triple) { throw new UnsupportedOperationException(); }
}
