// Stands in for the LLVM JNI compiler back end (no registry serves it).
package llvm;

import java.io.IOException;

/** The back end's global functions. Passes do nothing, except GV extraction. */
public class LLVM
{
    /**
     * Checks nothing in this stub, unlike LLVM's verifier, which reports a malformed module.
     */
    public static void verifyModule(Module m) {}
    public static void WriteModuleToFile(String path, Module m, int bufferSize) throws IOException { m.write(path); }
    /**
     * Reads the tab-separated text that Module.write produces, not real LLVM bitcode.
     */
    public static Module ParseBitcodeFile(MemoryBuffer b, LLVMContext ctx) { return Module.parse(b.text, ctx); }
    public static Function_vector toVector(Function_vector v) { Function_vector c = new Function_vector(); c.addAll(v); return c; }
    public static GlobalVariable_vector toVector(GlobalVariable_vector v) { GlobalVariable_vector c = new GlobalVariable_vector(); c.addAll(v); return c; }
    public static String getNoInline() { return "noinline"; }
    public static String getAlwaysInline() { return "alwaysinline"; }
    public static Pass createInternalizePass(String apiFile) { return new Pass(); }
    /**
     * Returns a pass that removes nothing, unlike LLVM's global dead code elimination.
     */
    public static Pass createGlobalDCEPass() { return new Pass(); }
    public static Pass createAggressiveDCEPass() { return new Pass(); }
    public static void createStandardFunctionPasses(FunctionPassManager p, int optLevel) {}
    public static Pass createFunctionInliningPass(int threshold) { return new Pass(); }
    public static void createStandardModulePasses(PassManager p, int optLevel, boolean a, boolean b, boolean c, boolean d, boolean e, Pass inliner) {}
    public static Pass createAlwaysInlinerPass() { return new Pass(); }
    public static Pass createLowerInvokePass(Object targetLowering, boolean b) { return new Pass(); }
    public static Pass createDeadTypeEliminationPass() { return new Pass(); }
    public static Pass createStripDeadPrototypesPass() { return new Pass(); }
    public static void InitializeAllTargets() {}
    public static void InitializeAllAsmPrinters() {}
    public static void setNoFramePointerElim(boolean b) {}
    public static void setDisableSSCOpt(boolean b) {}
    public static void setEnableFastISel(boolean b) {}

    /** Keeps the bodies and initializers of the listed values only (or, with deleteStuff, drops those). */
    public static Pass createGVExtractionPass(final GlobalValue_vector values, final boolean deleteStuff, boolean relinkCallees)
    {
        return new Pass()
        {
            void run(Module m)
            {
                for (Function f : m.functions) if (values.contains(f) == deleteStuff) f.body = false;
                for (GlobalVariable g : m.globals) if (values.contains(g) == deleteStuff) g.init = false;
            }
        };
    }
}
