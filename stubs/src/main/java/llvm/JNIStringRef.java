// Stands in for the LLVM JNI compiler back end (no registry serves it).
package llvm;

/** A string handed to the back end. */
public class JNIStringRef
{
    private final String s;

    public JNIStringRef(String s) { this.s = s; }
    public String data() { return s; }
    public void delete() {}
}
