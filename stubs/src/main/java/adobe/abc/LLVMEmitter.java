package adobe.abc;

import java.util.List;

import llvm.Module;

/** Placeholder until the AOT issue lands. */
public class LLVMEmitter
{
    public static void loadJNI() { throw new UnsupportedOperationException(); }
    public static Module generateBitcode(LLVMEmitterOptions opts, boolean b) { throw new UnsupportedOperationException(); }
    public static Module generateSymbolToFunctionPtrMap(String name, boolean arm, List<String> symbols) { throw new UnsupportedOperationException(); }
}
