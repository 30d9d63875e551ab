// Stands in for the LLVM JNI compiler back end (no registry serves it).
package llvm;

/** Per-function passes; with code generation set up, run writes one assembly line per function body. */
public class FunctionPassManager
{
    formatted_raw_ostream out;

    public static FunctionPassManager create(Module m) { return new FunctionPassManager(); }
    public void add(Pass p) {}
    public void doInitialization() {}
    /**
     * Writes only a .func line, where LLVM generates code.
     */
    public void run(Function f) throws java.io.IOException { if (out != null && f.body) out.write("\t.func " + f.name + "\n"); }
    public void doFinalization() {}
    public void delete() {}
}
