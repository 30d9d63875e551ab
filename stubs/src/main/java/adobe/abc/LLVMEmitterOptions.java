package adobe.abc;

import java.io.File;
import java.util.ArrayList;

/** Placeholder until the AOT issue lands. */
public class LLVMEmitterOptions
{
    public boolean useARMCallingConvention, debugger, runtimeDebugging, debugBuiltins, samplerEnabled, disableLazyEval, logPerf;
    public int optLevel, apiVersion;
    public File runtimeBitcode;
    public ArrayList<String> builtInABCs = new ArrayList<String>(), appABCs = new ArrayList<String>();
}
