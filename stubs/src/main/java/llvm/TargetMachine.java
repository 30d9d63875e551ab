// Stands in for the LLVM JNI compiler back end (no registry serves it).
package llvm;

/** Sets a FunctionPassManager up to write assembly. */
public class TargetMachine
{
    public enum CodeGenFileType { CGFT_AssemblyFile }

    public static void setRelocationModel(Model m) {}
    public TargetData getTargetData() { return new TargetData(this); }
    public void addPassesToEmitFile(FunctionPassManager fpm, formatted_raw_ostream os, CodeGenFileType t, Level l, boolean verify) { fpm.out = os; }
    public void delete() {}
}
