// Stands in for the LLVM JNI compiler back end (no registry serves it).
package llvm;

/** A global variable: whether it has an initializer. */
public class GlobalVariable extends GlobalValue
{
    boolean init;

    GlobalVariable(Module parent, String name, boolean init) { super(parent, name); this.init = init; }
    public void setInitializer(Object value) { init = value != null; }
    public void eraseFromParent() { parent.globals.remove(this); }
}
