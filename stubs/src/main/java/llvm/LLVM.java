package llvm;

/** Placeholder until the AOT issue lands. */
public class LLVM
{
    public static void verifyModule(Module m) { throw new UnsupportedOperationException(); }
    public static void WriteModuleToFile(String f, Module m, int size) { throw new UnsupportedOperationException(); }
    public static Module ParseBitcodeFile(MemoryBuffer b, LLVMContext c) { throw new UnsupportedOperationException(); }
    public static Function_vector toVector(Function_vector v) { throw new UnsupportedOperationException(); }
    public static GlobalVariable_vector toVector(GlobalVariable_vector v) { throw new UnsupportedOperationException(); }
    public static int getNoInline() { throw new UnsupportedOperationException(); }
    public static int getAlwaysInline() { throw new UnsupportedOperationException(); }
    public static Pass createInternalizePass(String api) { throw new UnsupportedOperationException(); }
    public static Pass createGlobalDCEPass() { throw new UnsupportedOperationException(); }
    public static Pass createAggressiveDCEPass() { throw new UnsupportedOperationException(); }
    public static void createStandardFunctionPasses(FunctionPassManager p, int opt) { throw new UnsupportedOperationException(); }
    public static Pass createFunctionInliningPass(int t) { throw new UnsupportedOperationException(); }
    public static void createStandardModulePasses(PassManager p, int opt, boolean a, boolean b, boolean c, boolean d, boolean e, Pass inliner) { throw new UnsupportedOperationException(); }
    public static Pass createAlwaysInlinerPass() { throw new UnsupportedOperationException(); }
    public static Pass createLowerInvokePass(Object tli, boolean b) { throw new UnsupportedOperationException(); }
    public static Pass createGVExtractionPass(GlobalValue_vector v, boolean a, boolean b) { throw new UnsupportedOperationException(); }
    public static Pass createDeadTypeEliminationPass() { throw new UnsupportedOperationException(); }
    public static Pass createStripDeadPrototypesPass() { throw new UnsupportedOperationException(); }
    public static void InitializeAllTargets() { throw new UnsupportedOperationException(); }
    public static void InitializeAllAsmPrinters() { throw new UnsupportedOperationException(); }
    public static void setNoFramePointerElim(boolean b) { throw new UnsupportedOperationException(); }
    public static void setDisableSSCOpt(boolean b) { throw new UnsupportedOperationException(); }
    public static void setEnableFastISel(boolean b) { throw new UnsupportedOperationException(); }
}
