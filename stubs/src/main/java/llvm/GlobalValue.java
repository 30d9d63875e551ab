package llvm;

/** Placeholder until the AOT issue lands. */
public class GlobalValue
{
    public enum LinkageTypes { ExternalLinkage, InternalLinkage, PrivateLinkage }
    public LinkageTypes getLinkage() { throw new UnsupportedOperationException(); }
    public void setLinkage(LinkageTypes l) { throw new UnsupportedOperationException(); }
    public boolean hasName() { throw new UnsupportedOperationException(); }
    public void setName(Twine n) { throw new UnsupportedOperationException(); }
    public JNIStringRef getName() { throw new UnsupportedOperationException(); }
    public boolean hasInternalLinkage() { throw new UnsupportedOperationException(); }
    public boolean hasPrivateLinkage() { throw new UnsupportedOperationException(); }
}
