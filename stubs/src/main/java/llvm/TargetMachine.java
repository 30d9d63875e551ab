package llvm;

/** Placeholder until the AOT issue lands. */
public class TargetMachine
{
    public enum CodeGenFileType { CGFT_AssemblyFile }
    public static void setRelocationModel(Model m) { throw new UnsupportedOperationException(); }
    public TargetData getTargetData() { throw new UnsupportedOperationException(); }
    public void addPassesToEmitFile(FunctionPassManager p, formatted_raw_ostream o, CodeGenFileType t, Level l, boolean b) { throw new UnsupportedOperationException(); }
    public void delete() { throw new UnsupportedOperationException(); }
}
