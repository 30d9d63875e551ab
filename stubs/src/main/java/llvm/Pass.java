package llvm;

/** Placeholder until the AOT issue lands. */
public class Pass
{
}
