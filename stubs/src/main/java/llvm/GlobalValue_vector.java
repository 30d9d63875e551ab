// Stands in for the LLVM JNI compiler back end (no registry serves it).
package llvm;

/** A list of GlobalValues. */
public class GlobalValue_vector extends java.util.ArrayList<GlobalValue>
{
    public void delete() {}
}
