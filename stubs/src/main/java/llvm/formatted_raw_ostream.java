package llvm;

/** Placeholder until the AOT issue lands. */
public class formatted_raw_ostream
{
    public formatted_raw_ostream(raw_fd_ostream o) { throw new UnsupportedOperationException(); }
    public void flush() { throw new UnsupportedOperationException(); }
    public void delete() { throw new UnsupportedOperationException(); }
}
