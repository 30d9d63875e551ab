// Stands in for the LLVM JNI compiler back end (no registry serves it).
package llvm;

/** A name for setName. */
public class Twine
{
    final JNIStringRef s;

    public Twine(JNIStringRef s) { this.s = s; }
    public void delete() {}
}
