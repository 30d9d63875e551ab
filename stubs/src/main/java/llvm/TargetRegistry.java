// Stands in for the LLVM JNI compiler back end (no registry serves it).
package llvm;

/** Finds the target for a triple. */
public class TargetRegistry
{
    public static Target lookupTarget(String triple) { return new Target(); }
}
