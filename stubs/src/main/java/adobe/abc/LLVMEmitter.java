// Stands in for the LLVM JNI compiler back end (no registry serves it).
package adobe.abc;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import llvm.LLVMContext;
import llvm.Module;

/** Turns ABCs into a module: one function per ABC file, linked with the runtime bitcode. */
public class LLVMEmitter
{
    public static void loadJNI() {}

    public static Module generateBitcode(LLVMEmitterOptions opts, boolean unused) throws IOException
    {
        Module m = new Module(triple(opts.useARMCallingConvention), new LLVMContext());
        m.linkIn(opts.runtimeBitcode);
        List<String> abcs = new ArrayList<String>(opts.builtInABCs);
        abcs.addAll(opts.appABCs);
        for (String abc : abcs)
        {
            Files.size(new File(abc).toPath()); // fails when the ABC is missing
            m.addFunction("abcMethod_" + new File(abc).getName(), true);
        }
        return m;
    }

    /** A global map named name and a declaration for each symbol it points to. */
    public static Module generateSymbolToFunctionPtrMap(String name, boolean arm, List<String> symbols)
    {
        Module m = new Module(triple(arm), new LLVMContext());
        m.addGlobal(name, true);
        for (String s : symbols)
            m.addFunction(s, false);
        return m;
    }

    private static String triple(boolean arm)
    {
        return arm ? "armv7-apple-ios" : "i386-apple-ios";
    }
}
