// Stands in for the LLVM JNI compiler back end (no registry serves it).
package llvm;

import java.util.ArrayList;

/** Runs its passes over a module. */
public class PassManager
{
    private final ArrayList<Pass> passes = new ArrayList<Pass>();

    public void add(Pass p) { passes.add(p); }
    public void run(Module m) { for (Pass p : passes) p.run(m); }
    public void delete() {}
}
