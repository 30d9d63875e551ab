// Stands in for the LLVM JNI compiler back end (no registry serves it).
package llvm;

/** A pass; the plain one does nothing. */
public class Pass
{
    void run(Module m) {}
}
