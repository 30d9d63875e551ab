// Stands in for the LLVM JNI compiler back end (no registry serves it).
package llvm;

import java.util.TreeSet;

/** A function: a body flag and its attributes. */
public class Function extends GlobalValue
{
    boolean body;
    final TreeSet<String> attrs = new TreeSet<String>();

    Function(Module parent, String name, boolean body) { super(parent, name); this.body = body; }
    /**
     * Always 0 here, while LLVM counts the real uses.
     */
    public long getNumUses() { return 0; }
    public void setOnlyReadsMemory(boolean b) { if (b) attrs.add("readonly"); else attrs.remove("readonly"); }
    public void setDoesNotAccessMemory(boolean b) { if (b) attrs.add("readnone"); else attrs.remove("readnone"); }
    public void addFnAttr(String a) { attrs.add(a); }
    public void removeFnAttr(String a) { attrs.remove(a); }
    public void deleteBody() { body = false; }
}
