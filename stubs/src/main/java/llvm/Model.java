package llvm;

/** Placeholder until the AOT issue lands. */
public enum Model
{
    Kernel
}
