// Stands in for the LLVM JNI compiler back end (no registry serves it).
package llvm;

/** A list of GlobalVariables. */
public class GlobalVariable_vector extends java.util.ArrayList<GlobalVariable>
{
    public void delete() {}
}
