// Stands in for the LLVM JNI compiler back end (no registry serves it).
package llvm;

/** The context modules belong to (holds nothing). */
public class LLVMContext
{
    public void delete() {}
}
