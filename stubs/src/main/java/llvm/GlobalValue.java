// Stands in for the LLVM JNI compiler back end (no registry serves it).
package llvm;

/** A named function or global of a module. */
public class GlobalValue
{
    public enum LinkageTypes { ExternalLinkage, InternalLinkage, PrivateLinkage }

    final Module parent;
    String name;
    LinkageTypes linkage = LinkageTypes.ExternalLinkage;

    GlobalValue(Module parent, String name) { this.parent = parent; this.name = name; }
    public LinkageTypes getLinkage() { return linkage; }
    public void setLinkage(LinkageTypes l) { linkage = l; }
    public boolean hasName() { return !name.isEmpty(); }
    public void setName(Twine n) { name = n.s.data(); }
    public JNIStringRef getName() { return new JNIStringRef(name); }
    public boolean hasInternalLinkage() { return linkage == LinkageTypes.InternalLinkage; }
    public boolean hasPrivateLinkage() { return linkage == LinkageTypes.PrivateLinkage; }
}
