// Stands in for the LLVM JNI compiler back end (no registry serves it).
package adobe.abc;

import java.io.File;
import java.util.ArrayList;

/** Settings of LLVMEmitter.generateBitcode. */
public class LLVMEmitterOptions
{
    public boolean useARMCallingConvention, debugger, runtimeDebugging, debugBuiltins, samplerEnabled, disableLazyEval, logPerf;
    public int optLevel, apiVersion;
    public File runtimeBitcode;
    public ArrayList<String> builtInABCs = new ArrayList<String>();
    public ArrayList<String> appABCs = new ArrayList<String>();
}
