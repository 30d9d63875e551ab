// Stands in for the LLVM JNI compiler back end (no registry serves it).
package llvm;

/** A list of Functions. */
public class Function_vector extends java.util.ArrayList<Function>
{
    public void delete() {}
}
