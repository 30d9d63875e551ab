/*
 * Turns the application's ABC bytecode into native iOS object files through LLVM bitcode, as the
 * target-specific steps of the AOTCompiler base class. executeTargetSpecificSteps drives the
 * pipeline in order: it generates extension glue, converts ABC to bitcode, links the bitcode with
 * the runtime archives and optimizes it, can split the optimized module by function index, and
 * compiles each piece to assembly before running the assembler. The heavy stages can run in child
 * processes started through invokeADT with serialized options, while the *Impl methods do the work
 * in-process. Stages hand state to each other through temp files named from m_baseName (".bc",
 * "-all.bc", "_size.txt", "-split-N.bc"). Split pieces compile on a fixed thread pool whose tasks
 * record failures in a shared volatile field, which is rethrown once the pool drains.
 */
package com.adobe.air.ipa;

import adobe.abc.LLVMEmitter;
import adobe.abc.LLVMEmitterOptions;

import com.adobe.air.SDKDamagedException;
import com.adobe.air.Utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.PriorityQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import llvm.Function;
import llvm.FunctionPassManager;
import llvm.Function_vector;
import llvm.GlobalValue;
import llvm.GlobalValue_vector;
import llvm.GlobalVariable;
import llvm.GlobalVariable_vector;
import llvm.JNIStringRef;
import llvm.LLVM;
import llvm.LLVMContext;
import llvm.Level;
import llvm.Linker;
import llvm.MemoryBuffer;
import llvm.Model;
import llvm.Module;
import llvm.Pass;
import llvm.PassManager;
import llvm.Target;
import llvm.TargetData;
import llvm.TargetMachine;
import llvm.TargetRegistry;
import llvm.Twine;
import llvm.formatted_raw_ostream;
import llvm.raw_fd_ostream;

/**
 * GOAOTCompiler is an LLVM bitcode based AOT compiler for iOS targets.
 */
public class GOAOTCompiler extends AOTCompiler
{
    /**
     * Set once in the constructor to whether the SDK ships libavmplus as a native ".a" archive.
     * When true, libavmplus and libMMgc are not linked into the bitcode; they are passed to the
     * final native link instead.
     */
    private boolean m_debugSDK = false;
    /**
     * Count of libAOTCompilerNN stub bitcode archives. Each is registered as "libaot"+i and linked
     * into the module in linkBitcodeFiles.
     */
    private int m_numstublibs = 10;

    /**
     * Whole-program module held by this process. It is set by bitcode generation or read back from
     * disk, replaced by the linker's output, and freed at the end of splitBitcode.
     */
    private Module m_module = null;
    /**
     * Context that owns m_module. It is taken from the generated module or created when the module
     * has to be read from disk, and it is deleted together with the module in splitBitcode.
     */
    private LLVMContext m_ctx = null;

    /**
     * Version of the ApplicationDomain API, the codegenerator should produce
     * code for.
     */
    private int m_apiVersion = 42;
    /**
     * Total function count read back from the "_size.txt" file in splitBitcode. compileAllBitcode
     * divides it by m_moduleSplitLimit to size its pool.
     */
    private int m_numFuncs = 0;

    /**
     * Functions per split module, computed in splitBitcode. The split path of compileAllBitcode
     * relies on splitBitcode having set it on this same object.
     */
    private int m_moduleSplitLimit = 0;

    /** A failure of a compile task in the pool, thrown once the pool has finished. */
    private volatile Exception m_compileTaskError = null;

    /**
     * Bitcode write buffer size. 256K bytes should be big enough to accomodate
     * most of the modules with single write.
     */
    private static final int WRITE_MODULE_BUFFER_SIZE = 256*1024;

    /**
     * Maximum number of threads in the pool.
     */
    private static final int MAX_POOL_SIZE = 12;
    
    /**
     * Maximum number of llvm functions that might appear in a module post Module Splitting.
     */
    private static final int MODULE_SPLIT_LIMIT_MAX = 10000;

    /**
     * Minimum number of llvm functions that might appear in a module post Module Splitting.
     */
    private static final int MODULE_SPLIT_LIMIT_MIN = 4000;

    /**
     * Symbol name of the generated table that maps exported extension symbol names to function
     * pointers.
     */
    private static final String MAP_FUNC_POINTER = "g_com_adobe_air_fre_fmap";
    
    /**
     * Constructs a new GOAOTCompiler and initializes tool paths.
     * 
     * @param opts the <code>AOTCompilerOptions</code>
     * 
     * @throws IOException
     */
    public GOAOTCompiler(AOTCompilerOptions opts) throws IOException
    {
        super(opts);

        // This existence check fixes, for the whole build, whether the runtime libraries are used
        // as bitcode archives or as native archives.
        m_debugSDK = new File(m_opts.airIosSdkRoot + "/lib" + "/libavmplus." + m_opts.target + ".a").exists();

        // API list given to the internalize pass in optimizeBitcode; symbols listed there keep
        // external linkage, and the rest can be internalized and then removed as dead code.
        m_tools.put("bitcode.api", m_opts.airIosSdkRoot + "/lib" + "/bitcode.api." + m_opts.target + ".txt");

        // Runtime bitcode handed to the emitter as LLVMEmitterOptions.runtimeBitcode.
        m_tools
            .put("aotcompiler", m_opts.airIosSdkRoot + "/lib" + m_opts.supportedProfile + "/AOTCompiler." + m_opts.target + ".bc");

        // Registers the keys libaot0..libaot9 with a two-digit file index. For example, i = 3
        // gives "libAOTCompiler03.<target>.bc.a".
        for (int i = 0; i < m_numstublibs; ++i)
        {
            m_tools.put("libaot"+i, m_opts.airIosSdkRoot + "/lib" + "/libAOTCompiler"
                    +String.format("%02d", i) + "." + m_opts.target + ".bc.a");
        }

        // The suffix follows m_debugSDK: ".a" means a native archive for the final link, and
        // ".bc.a" means a bitcode archive for the LLVM linker.
        m_tools.put("libavmplus", m_opts.airIosSdkRoot + "/lib" + m_opts.supportedProfile + "/libavmplus." + m_opts.target +
               (m_debugSDK ? ".a" : ".bc.a"));
        m_tools.put("libmmgc", m_opts.airIosSdkRoot + "/lib" + "/libMMgc." + m_opts.target + (m_debugSDK ? ".a" : ".bc.a"));
        
        // The debugger and no-debugger archive pairs exist only for the "air" runtime.
        // appendRuntimeLibToCommand picks one archive of each pair by m_opts.debugger.
        if (m_targetRuntime.equals("air"))
        {
            m_tools.put("libruntimeaot", m_opts.airIosSdkRoot + "/lib" + m_opts.supportedProfile + "/libRuntimeAOT." +
                    m_opts.target + ".a");         
            m_tools.put("libdebugger1", m_opts.airIosSdkRoot + "/lib" + "/libDebugger1." + m_opts.target + ".a");
            m_tools.put("libnodebugger1", m_opts.airIosSdkRoot + "/lib" + "/libNoDebugger1." + m_opts.target + ".a");
            m_tools.put("libdebugger2", m_opts.airIosSdkRoot + "/lib" + "/libDebugger2." + m_opts.target + ".a");
            m_tools.put("libnodebugger2", m_opts.airIosSdkRoot + "/lib" + "/libNoDebugger2." + m_opts.target + ".a");
        }

        // With the interpreter option, this archive replaces all AOT runtime libraries in
        // appendRuntimeLibToCommand.
        if (m_opts.interpreter)
        {
            m_tools.put("interpreter",
                    m_opts.airIosSdkRoot + "/lib" + m_opts.supportedProfile + "/libRuntimeInterpreter." + m_opts.target + ".a");
        }
    }

    /**
     * Generates glue logic between the AOT compiled code and the extensions.
     *
     * @throws IOException
     * @throws ProcessError
     */
    private void generateExtensionsGlue() throws IOException, ProcessError
    {
        Module module = null;
        // Collects the exported native symbols of every extension into one flat list, which
        // becomes the contents of the lookup table.
        ArrayList<String> exportedSymbols = new ArrayList<String>();
        if (m_opts.extensionsMap != null)
        {
            for (ExtensionData extData : m_opts.extensionsMap.values())
            {
                assert (((extData.id != null) && (extData.exportedSymbols != null)));
                // With hideAneSymbols, each name gets the extension id and an underscore as a
                // prefix. For example, id "ext" and symbol "init" become "ext_init"; otherwise the
                // bare symbol name is used.
                String symbolPrefix = m_opts.hideAneSymbols ? (extData.id + "_") : ("");
                for (String symbol : extData.exportedSymbols)
                {
                    exportedSymbols.add(symbolPrefix + symbol);
                }
            }
        }

        // The list was created above, so this branch runs on every build; when there are no
        // extensions the table is built from an empty list.
        if (exportedSymbols != null)
        {
            if (m_verbose)
            {
                System.out.println("# Generating extensions glue...");
            }

            // The boolean selects ARM code generation. A null module is turned into an IOException
            // here, so no later step sees a missing glue module.
            module = LLVMEmitter.generateSymbolToFunctionPtrMap(MAP_FUNC_POINTER, m_targetArch.equals("arm"), exportedSymbols);
            if(module == null)
            {
                throw new IOException("Failed to generate extensions glue");
            }
            File asmFile = getNewTempFile("extensionglue.asm");
            File macOFile = getNewTempFile("extensionglue.o");

            // The module index -1 only labels the timing entries in compileModule. The resulting
            // object is added to m_macOFiles, so appendObjectFilesToCommand passes it to the final
            // link.
            compileModule(module, asmFile, macOFile, -1);
            m_macOFiles.add(macOFile);
        }
    }

    /**
     * write bitcode for debugging
     * @param name file name
     * @throws IOException
     */
    protected void dumpBitcode(String name) throws IOException
    {
        // Dumps the current whole-program module.
        dumpBitcode(name, m_module);
    }

    /**
     * Verifies and Writes the bitcode for debugging.
     *
     * @param name file name
     * @param m the <code>Module</code>
     * @throws IOException
     */
    protected void dumpBitcode(String name, Module m) throws IOException
    {
        // The module is verified and written only above verbosity 3; otherwise the call does
        // nothing, so the debug dumps between stages cost nothing in normal builds.
        if (m_opts.verbosity > 3)
        {
            System.out.println("# Verifying bitcode...");
            LLVM.verifyModule(m);
            writeBitcode(name, m);

        }
    }

    /**
     * Writes bitcode using jni-llvm.
     * 
     * @param name the bitcode file name
     * @param m the <code>Module</code>
     * @throws IOException
     * @returns the bitcode File
     */
    protected File writeBitcode(String name, Module m) throws IOException
    {
       // The file name matters: later stages, some in other processes, look for these names under
       // m_tempFolder.
       File generatedBitcode = getNewTempFile(name);
        if(m_opts.verbosity > 0)
        {
            System.out.println("# Writing bitcode: " + generatedBitcode.getCanonicalPath());
        }
        // The write buffer size lets most modules be written in a single write.
        LLVM.WriteModuleToFile(generatedBitcode.getCanonicalPath(), m, WRITE_MODULE_BUFFER_SIZE);
        return generatedBitcode;
    }

    /**
     * Reads bitcode using jni-llvm.
     * @param f the bitcode file to be read in
     * @param ctx the <code>LLVMContext</code> to parse into
     * @return the bitcode <code>Module</code>
     * @throws IOException
     */
    protected static Module readBitcode(File f, LLVMContext ctx) throws IOException
    {
        // Reads the file into a memory buffer and parses it into ctx, so the caller owns both the
        // module and the context. A failed parse becomes an IOException that names the file.
        MemoryBuffer buff = null;
        Module m = null;
        try
        {
            buff = MemoryBuffer.getFile(new JNIStringRef(f.getCanonicalPath()));
            assert (buff != null);
            m = LLVM.ParseBitcodeFile(buff, ctx);
            buff.delete();
        }
        finally
        {
            if(buff != null)
            {
                buff.delete();
            }
        }
        if(m == null)
        {
            throw new IOException("unable to read bitcode " + f.getCanonicalPath());
        }
        return m;
    }

    /**
     * Convert the abc files to llvm bitcode. This function is wrapper
     * executes the convertions in a child process.
     * It calls the convertAbcToLlvmBitcodeImpl eventually.
     *
     * @throws IOException
     * @throws ProcessError
     */
    protected void convertAbcToLlvmBitcode() throws IOException, ProcessError
    {
        // Runs bitcode generation in a child JVM. The options are serialized to a temp file and
        // passed, together with the ABC directory prepared by moveAbcsToSubDir, to
        // BitcodeGenerator.
        moveAbcsToSubDir();
        File serFile = getNewTempFile("BitcodeGenerator_opts.ser");
        ArrayList<String> args = createArgs("com.adobe.air.ipa.BitcodeGenerator",
            writeObject(m_opts, serFile), m_abcDir.getPath());
        // The child's heap is based on this JVM's maximum heap in megabytes, raised to at least
        // DEFAULT_MAX_HEAP. For example, a maxMemory of 2147483648 bytes gives 2048.
        long xmx = Runtime.getRuntime().maxMemory(); // in bytes
        xmx /= (1024*1024); // now in mb;
        if (xmx < DEFAULT_MAX_HEAP)
        {
            xmx = DEFAULT_MAX_HEAP;
        }
        invokeADT(256, xmx, MAX_HEAP_MULTIPLIER, m_opts.stackSize, args.toArray(new String[0]));
        // The serialized options are needed only while the child runs.
        serFile.delete();
    }

    /**
     * Convert the abc files to llvm bitcode.
     *
     * @throws IOException
     * @throws ProcessError
     */
    protected void convertAbcToLlvmBitcodeImpl() throws IOException, ProcessError
    {
        LogTiming("convertAbcToLlvmBitcodeImpl_Start");

        // Asks the JVM to collect garbage before loading the native library and building the large
        // module.
        System.gc();
        LLVMEmitter.loadJNI();

        if (m_verbose)
        {
            System.out.println("# Generating bitcode...");
        }
        LLVMEmitterOptions opts = new LLVMEmitterOptions();

        // Emitter options are copied from the compiler options. ARM calling convention is used
        // only for the "arm" architecture, and lazy evaluation is always left on.
        opts.useARMCallingConvention = m_targetArch.equals("arm");
        opts.debugger = m_opts.debugger;
        opts.runtimeDebugging = m_opts.debugRuntime;
        opts.debugBuiltins = m_opts.debugBuiltins;
        opts.samplerEnabled = m_opts.samplerEnabled;
        opts.optLevel = m_opts.optLevel;
        opts.disableLazyEval = false;
        opts.apiVersion = m_apiVersion;
        opts.runtimeBitcode = new File(m_tools.get("aotcompiler"));
        opts.logPerf = m_opts.logPerf;
        opts.builtInABCs.add(m_tools.get("builtin"));
        // The builtin ABC always comes first, followed by "toplevel" for the "shell" runtime or
        // "avmglue" for any other runtime.
        opts.builtInABCs.add(m_targetRuntime.equals("shell") ? m_tools.get("toplevel") : m_tools.get("avmglue"));

        // The sizes are summed only when logPerf is set; otherwise the logged ABCFileSize is 0.
        long abcFileSize = 0;
        for (File abcFile : m_abcFiles)
        {
            opts.appABCs.add(abcFile.getPath());
            if (m_opts.logPerf)
            {
                abcFileSize += abcFile.length();
            }
        }

        LogPerfMsg("numABCFiles " + m_abcFiles.size());
        LogPerfMsg("ABCFileSize " + abcFileSize);


        // Puts every extension ABC ahead of the application ABCs. It copies the application list,
        // clears it, adds each extension's ABCs, then appends the copy again.
        if(m_opts.extensionsMap != null && m_opts.extensionsMap.size() > 0)
        {
            // extension ABCs need to be added before the application ABCs.
            List<String> abcs = new ArrayList<String>(opts.appABCs);
            opts.appABCs.clear();

            for (ExtensionData extData : m_opts.extensionsMap.values()) {
                assert extData.abcs != null;
                for (File abc : extData.abcs)
                    opts.appABCs.add(abc.getAbsolutePath());
            }
            opts.appABCs.addAll(abcs);
        }
        // The context comes from the generated module, so later stages in this process build on
        // that same context.
        m_module = LLVMEmitter.generateBitcode(opts, false);
        m_ctx = m_module.getContext();

        // Above verbosity 2, records the use count of each function whose name contains "abcOP_"
        // and writes them as "name | uses" lines in HashMap order. A write failure is only printed
        // and does not stop the build.
        if( m_opts.verbosity > 2)
        {
            System.out.println("# Generating stub stats...");
            HashMap<String, Integer> stats = new HashMap<String, Integer>();
            Function_vector funcs = LLVM.toVector(m_module.getFunctionList());
            int size = (int) funcs.size();
            for( int i = 0; i < size; ++i)
            {
                Function fn = funcs.get(i);
                String fname = fn.getName().data();
                if (fname.indexOf("abcOP_") >= 0)
                {
                    stats.put(fname, (int)fn.getNumUses());
                }
            }
            // Frees the native vector wrapper, not the functions it listed.
            funcs.delete();
            try (BufferedWriter writer = new BufferedWriter(new FileWriter(getNewTempFile(m_baseName +".stats.txt"))))
            {
                for(String k : stats.keySet())
                {
                    writer.write(k + " | " + stats.get(k) + "\n");
                }
            }
            catch(IOException e)
            {
                System.out.println("# Generating stub stats... FAILED");
            }
        }

        // Writes "<base>.bc", the file linkAndOptimizeBitcodeImpl reads when it runs in a child
        // process without m_module.
        writeBitcode(m_baseName + ".bc", m_module);
    }

    /**
     * Link and optimize bitcode, either in a child process or within this call.
     *
     * @throws IOException
     */
    protected void linkAndOptimizeBitcode(boolean outOfProcess) throws IOException, ProcessError
    {
        // When outOfProcess is true, a child running BitcodeOptimizer gets the serialized options
        // and does the link and optimize work on the files in the temp folder.
        if (outOfProcess)
        {
            File serFile = getNewTempFile("BitcodeOptimizer_opts.ser");
            ArrayList<String> args = createArgs("com.adobe.air.ipa.BitcodeOptimizer", writeObject(m_opts, serFile));
            invokeADT(32, 64, 1.0, null, args.toArray(new String[0]));
            serFile.delete();
        }
        else
        {
            linkAndOptimizeBitcodeImpl();
        }
    }

    /**
     * Link and optimize bitcode, both of which happend within this call.
     *
     * @throws IOException
     */
    protected void linkAndOptimizeBitcodeImpl()
        throws IOException
    {
        LogTiming("linkAndOptimizeBitcodeImpl_Start");
        LLVMEmitter.loadJNI(); // make sure the jni shared library has been loaded

        // In a child process both fields start out null, so the context is created and the
        // generator's output is read back from "<base>.bc".
        if(m_ctx == null)
        {
            m_ctx = new LLVMContext();
        }
        
        if(m_module == null) // called from optimizer ADT
        {
            m_module = readBitcode(new File(m_tempFolder, m_baseName + ".bc"), m_ctx);
            LogTiming("readbitcode");
        }

        // The runtime archives are linked before optimizing so that internalization and dead-code
        // removal see the whole program. Preparation for splitting happens before the write, so
        // the trimmers read an already prepared "-all.bc".
        linkBitcodeFiles();
        LogTiming("linkBitcodeFiles");

        optimizeBitcode();
        LogTiming("optimizeBitcode");

        // Prep Bitcode for splitting only if we are asked to do for splitting.
        if (m_opts.moduleSplitLimit >=0)
        {
            prepareBitcodeForSplitting();
            LogTiming("prepareBitcodeForSplitting");
        }

        // "<base>-all.bc" is the input of every trimBitcodeImpl call, and also of
        // compileAllBitcode when splitting is off.
        writeBitcode(m_baseName + "-all.bc", m_module);
        LogTiming("writeBitcodeAllBitcode");
    }

    /**
     * Links bitcode libs.
     *
     * @throws IOException
     */
    private void linkBitcodeFiles() throws IOException
    {
        if (m_verbose)
        {
            System.out.println("# Linking bitcode libraries...");
        }

        // now link the result with the runtime libs.
        Linker lnk = new Linker(new JNIStringRef("jni-llvm-ld"), m_module, m_verbose ? 1:0);
        // Every stub archive is linked in as an archive rather than as a whole file.
        for(int i = 0; i < m_numstublibs; ++i)
        {
            lnk.LinkInArchive(m_tools.get("libaot"+i));
        }
        // With a debug SDK the native runtime archives are added later at the final link, so they
        // are not linked into the bitcode here.
        if(!m_debugSDK)
        {
            lnk.LinkInFile(m_tools.get("libavmplus"));
            lnk.LinkInFile(m_tools.get("libmmgc"));
        }

        // The linked module is taken back from the linker before the linker is deleted, and it
        // replaces m_module.
        m_module = lnk.releaseModule();
        lnk.delete();

        // mark the accessor functions as not touching memory and keep them out of inlining for now
        for (String cfn : constFuncs)
        {
            Function f;
            // A missing accessor is only reported; the build goes on.
            if ((f = m_module.getFunction(new JNIStringRef(cfn))) == null)
            {
                System.out.printf("Failed to find %s%n", cfn);
            }
            else
            {
                // Marking the accessor as not touching memory lets the optimizer treat repeated
                // calls with the same arguments as redundant. Keeping it noinline preserves those
                // calls until optimizeBitcode switches the attribute to alwaysinline.
                f.setOnlyReadsMemory(false);
                f.setDoesNotAccessMemory(true);
                f.addFnAttr(LLVM.getNoInline());
            }
        }

        dumpBitcode(m_baseName + "-linked.bc");
    }

     /**
      * Mangled names of the runtime accessor functions. The same list is used twice: before
      * optimization they are marked readnone and noinline, and after optimization they are made
      * alwaysinline.
      */
     private String [] constFuncs =
     {
        "_ZNK7avmplus10ScopeChain6vtableEv"
        ,"_ZNK7avmplus9MethodEnv4coreEv"
        ,"_ZNK7avmplus6VTable8toplevelEv"
        ,"_ZNK7avmplus9MethodEnv5scopeEv"
        ,"_ZNK7avmplus9MethodEnv8toplevelEv"
        ,"_ZNK7avmplus6VTable2gcEv"
        ,"_ZNK7avmplus6VTable4coreEv"
        ,"_ZNK7avmplus10MethodInfo4poolEv"
        ,"_ZNK7avmplus9MethodEnv6vtableEv"
        ,"_ZNK4MMgc6GCRoot5GetGCEv"
        ,"_ZNK7avmplus10PoolObject9getStringEi"
        ,"_Z12aotGetStringPKN7avmplus9MethodEnvEi"
        ,"_Z8aotGetGCPKN7avmplus9MethodEnvE"
        ,"_Z10aotGetPoolPKN7avmplus9MethodEnvE"
    };


    /**
     * Internalize and optimize the bitcode.
     *
     * @throws IOException
     */
    private void optimizeBitcode()
        throws IOException
    {
        // Asks the JVM to collect garbage before building the pass managers.
        System.gc();

        // Adds target data, internalization against the API list and both dead-code passes to the
        // module pass manager. They do not run until pm.run below, after the per-function passes.
        PassManager pm = new PassManager();
        TargetData td = new TargetData(m_module);
        pm.add(td);
        pm.add(LLVM.createInternalizePass(m_tools.get("bitcode.api")));

        // remove as much dead code as possible, since the runtime libs are huge
        pm.add(LLVM.createGlobalDCEPass());
        pm.add(LLVM.createAggressiveDCEPass());

        // At optLevel 0 the standard function and module passes and the inliner are skipped, and
        // only internalization and dead-code removal run.
        if( m_opts.optLevel > 0 )
        {
            if( m_verbose)
            {
                System.out.println("# Optimizing functions...");
            }

            FunctionPassManager fpm = FunctionPassManager.create(m_module);
            fpm.add(new TargetData(td));
            LLVM.createStandardFunctionPasses(fpm, m_opts.optLevel);

            // A nonzero inlineLevel from the options is used as the inline threshold. Zero selects
            // a default: optLevel 3 gives 250, and optLevels 1 and 2 give 200.
            int inlineLevel = m_opts.inlineLevel;

            // Default: 250 above level 2, otherwise 200
            if (inlineLevel == 0)
            {
                inlineLevel = (m_opts.optLevel > 2) ? 250 : 200;
            }

            if( m_verbose)
            {
                System.out.println("# inline level " + inlineLevel);
            }
            Pass inliningPass = LLVM.createFunctionInliningPass(inlineLevel);
            LLVM.createStandardModulePasses(pm, m_opts.optLevel, false, true, m_opts.optLevel > 1, true, true, inliningPass);

            // The function passes run on every function before the module passes run, so each body
            // is cleaned up before inlining.
            fpm.doInitialization();

            Function_vector funcs = LLVM.toVector(m_module.getFunctionList());
            int size = (int)funcs.size();
            for(int i =0; i < size; ++i)
            {
                // Progress is printed every size/10 functions; for example, 250 functions print at
                // 0, 25, 50 and so on. Modules with fewer than 10 functions print nothing, which
                // also keeps the modulus away from zero.
                if( m_verbose && size >= 10 && ( i % (size/10) == 0) )
                {
                    System.out.println("# -- function "+ i + "/" + size + "...");
                }
                fpm.run(funcs.get(i));
            }

            fpm.doFinalization();
            fpm.delete();
        }

        if(m_verbose)
        {
            System.out.println("# Optimizing module...");
        }

        pm.run(m_module);
        pm.delete();

        if(m_verbose)
        {
            System.out.println("# Final inlining pass...");
        }

        // unstub
        for (String cfn : constFuncs)
        {
            Function f;
            if ((f = m_module.getFunction(new JNIStringRef(cfn))) == null)
            {
                System.out.printf("Failed to find %s%n", cfn);
            }
            else
            {
                // Switching noinline to alwaysinline lets the second pass manager's always-inliner
                // inline these accessors everywhere.
                f.setDoesNotAccessMemory(true);
                f.removeFnAttr(LLVM.getNoInline());
                f.addFnAttr(LLVM.getAlwaysInline());
            }
        }

        ///////////////////////////////////////////////////////////////////////////
        // inline all and run a few more passes

        pm = new PassManager();
        td = new TargetData(m_module);
        pm.add(td); // tbd, do we really need this ?
        Pass inliningPass = LLVM.createAlwaysInlinerPass();

        // DCE, mem2reg, argspromotion, and a couple of others
        LLVM.createStandardModulePasses(pm, m_opts.optLevel, false, true, false, true, true, inliningPass);

        // exceptions related pass
        pm.add(LLVM.createLowerInvokePass(null, true));

        pm.run(m_module);
        pm.delete();

        // Asks the JVM to collect garbage before the optional dump.
        System.gc();
        dumpBitcode(m_baseName + "-opt.bc");
    }

    /**
     * Gives every global and function a name and makes internal or private ones external, so that
     * split modules compiled to separate objects can refer to each other's symbols by name. It
     * also records the function count for splitBitcode.
     */
    private void prepareBitcodeForSplitting()
        throws IOException
    {
        // One counter is shared by globals and functions, so generated names stay unique. For
        // example, two unnamed globals become ug_0 and ug_1, and the next unnamed function becomes
        // uf_2.
        int unnamedCount = 0;

        // add names to unnamed globals and make local ones external
        GlobalVariable_vector globals = LLVM.toVector(m_module.getGlobalList());
        for (int i = 0; i < globals.size(); i++)
        {
            GlobalVariable gv = globals.get(i);
            if (!gv.hasName())
            {
                JNIStringRef name = new JNIStringRef("ug_" + unnamedCount++);
                Twine tn = new Twine(name);
                gv.setName(tn);
                tn.delete();
                name.delete();
            }
            // Globals with internal or private linkage become external; for functions, only
            // internal linkage is changed below.
            if (gv.hasInternalLinkage() || gv.hasPrivateLinkage()) {
                gv.setLinkage(GlobalValue.LinkageTypes.ExternalLinkage);
            }
        }
        globals.delete();

        // add names to unnamed functions and make internal ones external
        Function_vector funcs = LLVM.toVector(m_module.getFunctionList());
        int size = (int) funcs.size();
        for(int i =0; i < size; ++i)
        {
            Function f = funcs.get(i);
            String fName = f.getName().data();
            // Functions whose names start with "_Unwind_SjLj" lose their bodies and are excluded
            // from naming and relinking.
            if (fName.startsWith("_Unwind_SjLj"))
            {
                f.deleteBody(); // the SjLj unwinder functions keep only their declarations
            }
            else
            {
                if (!f.hasName())
                {
                    JNIStringRef name = new JNIStringRef("uf_" + unnamedCount++);
                    Twine tn = new Twine(name);
                    f.setName(tn);
                    tn.delete();
                    name.delete();
                }
                if (f.hasInternalLinkage())
                {
                    f.setLinkage(GlobalValue.LinkageTypes.ExternalLinkage);
                }
            }
        }
        funcs.delete();

        // The count covers every function in the module, including declarations, and matches the
        // indices trimModule uses. It goes to a file because splitBitcode may run in another
        // process.
        writeSizeToFile(size);
    }

    private void writeSizeToFile(int size) throws IOException
    {
        // Writes the count as a single decimal line, "<base>_size.txt", in m_tempFolder.
        FileWriter out = new FileWriter(new File(m_tempFolder, m_baseName + "_size.txt"));
        out.write(Integer.toString(size));
        out.close();
    }
    
    private int readSizeFromFile() throws IOException
    {
        BufferedReader in = new BufferedReader(
                new FileReader(new File(m_tempFolder, m_baseName + "_size.txt")));
        // Only the first line is parsed. A non-numeric or missing line makes parseInt throw
        // NumberFormatException, and a count of zero or less is reported as an IOException.
        String sizeStr = in.readLine();
        in.close();
        int size = Integer.parseInt(sizeStr);
        if (size <= 0)
            throw new IOException("unable to read size, numFuncs");
        return size;        
    }

    protected boolean splitBitcode(boolean outOfProcess, boolean requestCompileAfterSplit) throws IOException, ProcessError,
    InterruptedException
    {
        // Returns false when splitting is off, so the caller compiles "-all.bc" as a whole.
        if (m_opts.moduleSplitLimit < 0) // module splitting is disabled
            return false;

        LogTiming("splitBitcode_Start");

        m_numFuncs = readSizeFromFile();
        
        // The pool size is chosen first, the split size is derived from it, and the pool is then
        // shrunk to the number of pieces. For example, 30000 functions on 9 threads gives
        // ceil(30000/9) = 3334, which is raised to 4000; that makes ceil(30000/4000) = 8 pieces,
        // so the pool has 8 threads.
        int poolSize = computePoolSize();
        m_moduleSplitLimit = computeModuleSplitLimit(m_numFuncs, poolSize);
        // Now Recalculate the poolSize.
        poolSize = Math.min(poolSize, (int)Math.ceil((double)m_numFuncs / m_moduleSplitLimit));

        LogPerfMsg("nFuncs " + m_numFuncs);
        LogPerfMsg("SplitSize " + m_moduleSplitLimit);

        ExecutorService pool = null;
        // The pool exists only when compiling is requested. Each piece's compile task is queued
        // right after that piece is trimmed, so compiling overlaps the trimming of the next piece.
        if(requestCompileAfterSplit)
        {
            pool = Executors.newFixedThreadPool(poolSize);
        }

        int moduleCount = 0;
        try
        {
            // Pieces cover the index ranges [i, i + limit). The last endPos can exceed the
            // function count; trimModule clamps it for nonzero modules, and for module 0 the tail
            // loop is simply empty.
            for (int i = 0; i < m_numFuncs; i += m_moduleSplitLimit)
            {
                trimBitcode(moduleCount, i, i + m_moduleSplitLimit, outOfProcess);

                if(requestCompileAfterSplit)
                {
                    executeCompileTask(moduleCount, pool, outOfProcess);
                }
                ++moduleCount;
            }
        }
        finally
        {
            // a failed trim must not leave the pool's threads running
            if(pool != null) pool.shutdown();
        }

        // The in-process module and context are freed before waiting, because compile tasks read
        // their own split files from disk and never touch m_module.
        if(m_module != null)
        {
            m_module.dropAllReferences();
            m_module.delete();
            m_module = null;
        }
        if(m_ctx != null)
        {
            m_ctx.delete();
            m_ctx = null;
        }

        // Waits with no practical time limit for every queued compile, then rethrows a recorded
        // failure, if any.
        if(pool != null)
        {
            pool.shutdown();
            // Wait until all tasks are finished
            pool.awaitTermination(Long.MAX_VALUE, TimeUnit.SECONDS);
            throwCompileTaskError();
        }
        if(m_verbose)
        {
            System.out.println("# splitBitcode done ");
        }
        // Returns true only when the pieces were also compiled here, so the caller knows to skip
        // compileAllBitcode.
        return requestCompileAfterSplit;
    }

    /**
     * Calculates poolsize based on the noofCPUS and applies the upper limit.
     * The formula used is ((# of CPU) + 1)
     * @return the number of threads to use
     */
    private int computePoolSize()
    {
        // A positive poolSize option is used as given, without the cap.
        if (m_opts.poolSize > 0)
        {
            return m_opts.poolSize;
        }

        int nCPU = Runtime.getRuntime().availableProcessors();
        // Use # of CPUs + 1
        int poolSize = nCPU + 1;
        
        if (poolSize > MAX_POOL_SIZE)
        poolSize = MAX_POOL_SIZE;

        return poolSize;
    }

    /**
     * Given the number of functions and the poolsize, computes the module split limit.
     * 
     * @param nFuncs
     * @param poolSize
     * @return moduleSplitLimit
     */
    private int computeModuleSplitLimit(int nFuncs, int poolSize)
    {
        // A positive option is used as given, with no clamping. Zero means the limit is computed
        // from the function count and pool size.
        if (m_opts.moduleSplitLimit > 0)
            return m_opts.moduleSplitLimit;
        
        // The computed limit is clamped to [4000, 10000]. For example, 100000 functions over 5
        // threads gives 20000, which is lowered to 10000; 6000 functions over 5 threads gives
        // 1200, which is raised to 4000.
        int moduleSplitLimit = (int) Math.ceil((double)nFuncs / poolSize);
        if ( moduleSplitLimit> MODULE_SPLIT_LIMIT_MAX)
        {
            moduleSplitLimit = MODULE_SPLIT_LIMIT_MAX;
        }
        else if (moduleSplitLimit < MODULE_SPLIT_LIMIT_MIN)
        {
            moduleSplitLimit = MODULE_SPLIT_LIMIT_MIN;
        }
        
        return moduleSplitLimit;
    }

    private void trimBitcode(int moduleCount, int startPos, int endPos, boolean outOfProcess) throws IOException, ProcessError
    {
        // When outOfProcess is true, a child running BitcodeTrimmer gets the serialized options,
        // the module index and the function range.
        if (outOfProcess)
        {
            File serFile = getNewTempFile("TrimBitCode_opts.ser");
            ArrayList<String> args = createArgs("com.adobe.air.ipa.BitcodeTrimmer", writeObject(m_opts, serFile),
                            Integer.toString(moduleCount), Integer.toString(startPos), Integer.toString(endPos));
            invokeADT(32, 64, 1.0, null, args.toArray(new String[0]));
                serFile.delete();
        }
        else
        {
            trimBitcodeImpl(moduleCount, startPos, endPos);
        }
    }

    protected void trimBitcodeImpl(int moduleCount, int startPos, int endPos)
    throws IOException
    {
        LogTiming("trimBitcodeImpl_Start-" + moduleCount);
        LLVMEmitter.loadJNI();

        // Each piece re-reads the full "-all.bc" into a fresh context, because trimming removes
        // parts of the module it works on.
        LLVMContext ctx = new LLVMContext();
        Module m = readBitcode(new File(m_tempFolder,
                m_baseName + "-" + "all.bc"), ctx);
        LogTiming("readAllBitcode-" + moduleCount);
        trimModule(m, moduleCount, startPos, endPos);
        LogTiming("trimModule-" + moduleCount);
        // "<base>-split-N.bc" is the name executeCompileTask checks for.
        writeBitcode(m_baseName + "-" + "split-" + moduleCount + ".bc", m);
        LogTiming("writeBitcode-" + moduleCount);
        m.dropAllReferences();
        m.delete();
        ctx.delete();
    }

    private Module trimModule(Module m, int moduleCount, int startPos, int endPos)
        throws IOException
    {
        Function_vector funcs = LLVM.toVector(m.getFunctionList());
        int size = (int) funcs.size();
        // Module 0 keeps every function and global but drops the bodies outside its range, so its
        // out-of-range functions become declarations. Any other module goes through extraction of
        // just the functions in its range.
        if (moduleCount == 0)
        {
            // For the first module keep all functions, but delete the bodies outside the range
            for (int i = 0; i < startPos; i++)
            {
                Function f = funcs.get(i);
                f.deleteBody();
            }
            for (int i = endPos; i < size; i++)
            {
                Function f = funcs.get(i);
                f.deleteBody();
            }
        }
        else
        {
            int nFuncs = 0;
            GlobalValue_vector gvs = new GlobalValue_vector();
            // Clamps the end to the function count for the last piece; for example, a range of
            // 8000 to 12000 over 10000 functions stops at 10000.
            endPos = Math.min(endPos, size);
            for (int j = startPos; j < endPos; j++)
            {
                Function f = funcs.get(j);
                gvs.add(f);
                nFuncs++;
            }
            if (nFuncs > 0)
            {
                extractGlobals(m, "-split-"+moduleCount, gvs);
            }
            gvs.delete();
        }
        funcs.delete();
        return m;
    }

    private void extractGlobals(Module m, String name, GlobalValue_vector gvs) throws IOException
    {
        System.gc();
        // The linkage of each selected function is saved before the extraction passes, which can
        // change it, and is restored at the end.
        GlobalValue.LinkageTypes[] linkageTypes = new GlobalValue.LinkageTypes[(int) gvs.size()];
        for (int i = 0; i < gvs.size(); i++)
        {
            GlobalValue gval = gvs.get(i);
            linkageTypes[i] = gval.getLinkage();
        }

        if (m_verbose)
        {
            System.out.println("# extracting " + gvs.size() + " globals");
        }
        PassManager pm = new PassManager();
        TargetData td = new TargetData(m);
        pm.add(td);
        // Extraction is followed by removal of dead globals, dead types and unused prototypes, so
        // the piece keeps only what its functions need.
        pm.add(LLVM.createGVExtractionPass(gvs, false, false));
        pm.add(LLVM.createGlobalDCEPass());
        pm.add(LLVM.createDeadTypeEliminationPass());
        pm.add(LLVM.createStripDeadPrototypesPass());
        pm.run(m);
        pm.delete();

        // A global named "llvm.used1" is removed from the piece if it exists.
        GlobalVariable gv = m.getGlobalVariable(new JNIStringRef("llvm.used1"));
        if (gv != null)
        {
            gv.eraseFromParent();
        }

        // if globals have been extracted but the functions they
        // reference are not
        // the functions keep the reference to the globals and so the globals is
        // not registered as removed
        // to cope with this the globals are "cleaned up" before being written
        // to disk.
        GlobalVariable_vector globals = LLVM.toVector(m
                .getGlobalList());
        // Any global that is still internal is turned into an external declaration by dropping its
        // initializer, so this piece refers to the symbol instead of defining it.
        for (int i = 0; i < globals.size(); i++)
        {
            GlobalVariable global = globals.get(i);
            if (global.hasInternalLinkage())
            {
                global.setLinkage(GlobalValue.LinkageTypes.ExternalLinkage);
                global.setInitializer(null);
            }
        }
        globals.delete();

        // patch back the linkage modified by the extraction
        for (int i = 0; i < gvs.size(); i++)
        {
            GlobalValue gval = gvs.get(i);
            gval.setLinkage(linkageTypes[i]);
        }

        dumpBitcode(m_baseName + name + ".bc", m);
    }

    protected void compileAllBitcode(boolean outOfProcess) throws IOException, ProcessError, InterruptedException
    {
        // With splitting off, the whole "-all.bc" is compiled as module 0. m_module is null here
        // when linking ran in a child process, so compileBitcodeImpl reads the file instead.
        if (m_opts.moduleSplitLimit < 0) // execute this path only if MS is turned off.
        {
            File bitcode = new File(m_tempFolder, m_baseName + "-all.bc");
            compileBitcode(m_module, bitcode.toString(), 0, outOfProcess);
        }
        else
        {
            int poolSize = computePoolSize();
            poolSize = Math.min(poolSize, (int)Math.ceil((double)m_numFuncs / m_moduleSplitLimit));
            // Queues a task for each "-split-N.bc" from index 0 and stops at the first missing
            // index. The pool size uses m_numFuncs and m_moduleSplitLimit as set by splitBitcode.
            ExecutorService pool = Executors.newFixedThreadPool(poolSize);

            for (int moduleCount = 0; true; ++moduleCount)
            {
                if(!executeCompileTask(moduleCount, pool, outOfProcess))
                   break;
            }

            // Stop taking further tasks
            pool.shutdown();
            // Wait until all tasks are finished
            pool.awaitTermination(Long.MAX_VALUE, TimeUnit.SECONDS);
            throwCompileTaskError();
        }
    }

    /**
     * Only the last failure a task recorded is kept. A ProcessError is rethrown as itself;
     * anything else is rethrown as an IOException, matching the two types CompileTask stores.
     */
    private void throwCompileTaskError() throws IOException, ProcessError
    {
        if (m_compileTaskError instanceof ProcessError) throw (ProcessError) m_compileTaskError;
        if (m_compileTaskError != null) throw (IOException) m_compileTaskError;
    }

    /**
     * Returns whether the split file existed. The first missing index ends the loop in
     * compileAllBitcode.
     */
    private boolean executeCompileTask(int moduleCount, ExecutorService pool, boolean outOfProcess)
    {
        boolean retval  = false;
        File bitcode = new File(m_tempFolder, m_baseName + "-" + "split-" + moduleCount + ".bc");
        if (bitcode.exists())
        {
            pool.execute(new CompileTask(bitcode.toString(), moduleCount, outOfProcess));
            retval  = true;
        }
        return retval;
    }

    /**
     * Compiles one split file on a pool thread. It passes a null module so the file is read into
     * its own context, and it records IOException and ProcessError in m_compileTaskError instead
     * of throwing, so the other tasks keep running.
     */
    class CompileTask implements Runnable
    {
        private int m_moduleCount;
        private String m_bitcode;
        private boolean m_outOfProcess;

        public CompileTask(String bitcode, int moduleCount, boolean outOfProcess)
        {
            m_moduleCount = moduleCount;
            m_bitcode = bitcode;
            m_outOfProcess = outOfProcess;
        }

        public void run()
        {
            try
            {
                compileBitcode(null, m_bitcode, m_moduleCount, m_outOfProcess);
            }
            catch (IOException e)
            {
                if(m_verbose)
                {
                    e.printStackTrace();
                }
                m_compileTaskError = e;
            }
            catch (ProcessError e)
            {
                if(m_verbose)
                {
                    e.printStackTrace();
                }
                m_compileTaskError = e;
            }
        }
    }

    protected void compileBitcode(Module m, String bitcode, int moduleCount, boolean outOfProcess) throws IOException, ProcessError
    {
        assert(bitcode != null);

        // The assembly and object files are named by module index, so parallel pieces never share
        // output files.
        File asmFile = getNewTempFile(m_baseName + "-" + moduleCount + ".asm");
        File macOFile = getNewTempFile(m_baseName + "-" + moduleCount + ".o");
        if (outOfProcess)
        {
            // In a child process, ASMGenerator gets the serialized options, the bitcode path, the
            // module index and both output paths.
            File serFile = getNewTempFile("ASMGenerator_" + moduleCount + "_opts.ser");
            String[] args = new String[] { "com.adobe.air.ipa.ASMGenerator",
                    writeObject(m_opts, serFile),
                    bitcode, Integer.toString(moduleCount), asmFile.getPath(), macOFile.getPath() };
            invokeADT(32, 256, 1.0, null, args);
            serFile.delete();
        }
        else
        {
            compileBitcodeImpl(m, new File(bitcode), moduleCount, asmFile, macOFile);
        }

        // The lock is needed because pool threads add to the shared list concurrently. An object
        // file of length 0, which includes a missing file, is left out of the link.
        synchronized (this)
        {
            if (macOFile.length() > 0)
            {
                m_macOFiles.add(macOFile);
            }
        }
    }

    private void compileModule(Module module, File asmFile, File macOFile, int moduleCount) throws IOException, ProcessError
    {
        //
        // Compile bitcode to .o
        //

        PriorityQueue<Timing> compileTimes = new PriorityQueue<Timing>();

        // Generate assembler file
        if ( m_verbose )
        {
            System.out.println("# Generating asm... " + asmFile.toString());
            System.out.println("SSC optimization is " + m_opts.enableSSC);
        }

        // These calls set process-wide LLVM code generation flags: frame pointers are kept, and
        // the SSC optimization follows enableSSC.
        LLVM.InitializeAllTargets();
        LLVM.InitializeAllAsmPrinters();
        LLVM.setNoFramePointerElim(true);
        LLVM.setDisableSSCOpt(!m_opts.enableSSC);

        // The target is looked up from the module's triple. ARM gets the features ",+v6,+vfp2",
        // and any other architecture gets none.
        Target target = TargetRegistry.lookupTarget(module.getTargetTriple());
        TargetMachine targetMachine = target.createTargetMachine(module.getTargetTriple(), m_targetArch.equals("arm") ? ",+v6,+vfp2" : "");
        TargetMachine.setRelocationModel(Model.Kernel);

        // setup the FPM with the asm emmitter as the template/final pass
        FunctionPassManager fpm = FunctionPassManager.create(module);
        raw_fd_ostream rfdos = raw_fd_ostream.create(asmFile.getCanonicalPath());
        formatted_raw_ostream os = new formatted_raw_ostream(rfdos);

        //Enable fast instruction selection, if de-optimizing
        if( m_opts.optLevel == 0) {
            LLVM.setEnableFastISel(true);
        }

        // make sure we use the target specific data layout configured by the registry
        fpm.add(new TargetData(targetMachine.getTargetData()));
        // The assembly printer is added as the last function pass, so running fpm on each function
        // writes that function's assembly to the stream.
        targetMachine.addPassesToEmitFile(fpm, os, TargetMachine.CodeGenFileType.CGFT_AssemblyFile,
                m_opts.optLevel == 0 ? Level.None : Level.Aggressive, true);

        // compile to asm
        long startTime = System.currentTimeMillis();
        fpm.doInitialization();
        Function_vector funcs = LLVM.toVector(module.getFunctionList());
        int size = (int) funcs.size();
        for (int i = 0; i < size; ++i)
        {
            // In verbose mode each function is timed separately and queued with its name for the
            // report below.
            if (m_verbose)
            {
                if(size >= 10 && ( i % (size/10) == 0))
                {
                    System.out.println("# -- function " + i + "/" + size + "...");
                }
                String funcName = funcs.get(i).getName().data();
                long fstartTime = System.currentTimeMillis();
                fpm.run(funcs.get(i));
                compileTimes.add(new Timing(System.currentTimeMillis() - fstartTime, funcName));
            }
            else
            {
                fpm.run(funcs.get(i));
            }
        }
        funcs.delete();

        // Finalization comes before the flushes so trailing module-level output reaches the file
        // before it is closed; the stream wrappers are freed only after closing.
        fpm.doFinalization();
        fpm.delete();
        targetMachine.delete();
        os.flush();
        rfdos.flush();
        rfdos.close();
        os.delete();
        rfdos.delete();

        if (m_verbose)
        {
            // Total assembly-generation time in milliseconds, as a double so the percentages below
            // are fractional. For example, a 500 ms function in a 2000 ms run shows 25%.
            double llcTime = System.currentTimeMillis() - startTime;
            System.out.println("# llc took " + (llcTime / 1000) + "s");

            long nonabctime = 0;
            for (Timing t : compileTimes)
            {
                // Sums the time spent on functions whose names do not start with "abcMethod".
                if (!t.name.startsWith("abcMethod"))
                {
                    nonabctime += t.timeMS;
                }
            }
            System.out.println("# non-abcMethod functions took " + (nonabctime / 1000.0) + "s");
            // The check avoids dividing by zero. The report then prints up to ten entries, in the
            // order PriorityQueue polls them under Timing's ordering.
            if (llcTime > 0)
            {
                for (int i = 0; i < 10; ++i)
                {
                    Timing t = compileTimes.poll();
                    if (t != null)
                    {
                        System.out.println("# " + (t.timeMS / 1000.0) + "s (" + (t.timeMS / llcTime) * 100.0 + "%) for " + t.name);
                    }
                }
            }
        }

        LogTiming("compileModule-" + moduleCount);

        //
        // Invoke AS
        //
        launchProcess(createArgs(m_tools.get("as"), "-arch", m_targetArch.equals("arm") ? "armv7" : "i686", "-o", macOFile.getName(),
                asmFile.getName()), "as", "Assembler failed", false);

        LogTiming("assembleAsm-" + moduleCount);
    }

    /**
     * Compiles the llvm bitcode to native. This function is perhaps the single
     * most intensive step of this build. It generates an asmmble file and
     * creates a native binary out of it.
     *
     * @throws IOException
     * @throws ProcessError
     */
    protected void compileBitcodeImpl(Module module, File bitcode, int moduleCount, final File asmFile, final File macOFile) throws IOException, ProcessError
    {
        // Uses the given module if there is one; otherwise it reads the bitcode into a new
        // context. Only a module created here is freed afterwards, so a caller's module stays
        // alive.
        assert(!(module == null && bitcode == null));
        
        LogTiming("compileBitcodeImpl_Start-" + moduleCount);
        LLVMEmitter.loadJNI();

        boolean moduleCreated = false;
        
        Module m = module;
        
        if (m == null)
        {
            LLVMContext ctx = new LLVMContext();
            if (m_verbose)
            {
                System.out.println("# Reading bitcode..." + bitcode.getCanonicalPath());
            }
            m = readBitcode(bitcode, ctx);
            LogTiming("readBitcode-" + moduleCount);
            moduleCreated = true;
        }
        
        compileModule(m, asmFile, macOFile, moduleCount);
            
        if (moduleCreated)
        {
            LLVMContext ctx = m.getContext();
            m.dropAllReferences();
            m.delete();
            ctx.delete();
        }
    }

    @Override
    protected void appendObjectFilesToCommand(ArrayList<String> args)
    {
        // Every object file collected so far, from the glue and from each compiled piece, goes
        // onto the link command by quoted file name.
        for (File f : m_macOFiles)
        {
            appendArgs(args, Utils.quote(f.getName()));
        }
    }

    @Override
    protected void appendRuntimeLibToCommand(ArrayList<String> args)
    {
        // With the interpreter option only the interpreter archive is added. Otherwise "air" adds
        // one archive from each debugger pair plus the AOT runtime, and a debug SDK also adds the
        // native avmplus and MMgc archives left out of the bitcode link.
        if (m_opts.interpreter)
        {
            appendArgs(args, Utils.quote(m_tools.get("interpreter")));
        }
        else
        {
            if (m_targetRuntime.equals("air"))
            {
                appendArgs(args, Utils.quote(m_tools.get(m_opts.debugger ? "libdebugger1" : "libnodebugger1")),
                        Utils.quote(m_tools.get(m_opts.debugger ? "libdebugger2" : "libnodebugger2")),
                        Utils.quote(m_tools.get("libruntimeaot")));
            }

            if (m_debugSDK)
            {
                appendArgs(args, Utils.quote(m_tools.get("libavmplus")), Utils.quote(m_tools.get("libmmgc")));
            }
        }
    }

    @Override
    protected int getTotalStepCount()
    {
        // Interpreter builds report 2 steps, or 3 without noStrip; AOT builds report 7 steps, or 8
        // without noStrip.
        return m_opts.interpreter ?  (m_opts.noStrip ? 2 : 3) : (m_opts.noStrip ? 7 : 8);
    }

    @Override
    protected void executeTargetSpecificSteps() throws IOException, ProcessError, InterruptedException, SDKDamagedException
    {
        // Glue is generated for every build, including interpreter builds, which do nothing
        // further here.
        generateExtensionsGlue();
        reportProgress("generateExtensionsGlue");

        if (!m_opts.interpreter)
        {
            // Each stage reads files the previous one wrote, so this order must be kept.
            validateIosSDK();
            convertSwfsToAbc();
            reportProgress("convertSwfsToAbc");
            convertAbcToLlvmBitcode();
            reportProgress("convertAbcToLlvmBitcode");
            linkAndOptimizeBitcode(true);
            reportProgress("linkAndOptimizeBitcode");
            // With splitting on, splitBitcode also compiles the pieces and returns true;
            // compileAllBitcode then runs only when splitting is off. Progress is reported either
            // way, so the step count stays the same.
            boolean bitcodeCompiled = splitBitcode(true, true);
            reportProgress("splitBitcode");
            if (!bitcodeCompiled)
            {
                compileAllBitcode(true);
            }
            reportProgress("compileAllBitcode");
        }
    }
}
