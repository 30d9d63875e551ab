// Stands in for the LLVM JNI compiler back end (no registry serves it).
package llvm;

/** Target data layout (a pass that does nothing). */
public class TargetData extends Pass
{
    public TargetData(Object from) {}
}
