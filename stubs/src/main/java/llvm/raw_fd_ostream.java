package llvm;

/** Placeholder until the AOT issue lands. */
public class raw_fd_ostream
{
    public static raw_fd_ostream create(String f) { throw new UnsupportedOperationException(); }
    public void flush() { throw new UnsupportedOperationException(); }
    public void close() { throw new UnsupportedOperationException(); }
    public void delete() { throw new UnsupportedOperationException(); }
}
