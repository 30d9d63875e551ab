// Stands in for the LLVM JNI compiler back end (no registry serves it).
package llvm;

/** A code generation target. */
public class Target
{
    public TargetMachine createTargetMachine(String triple, String features) { return new TargetMachine(); }
}
