// Stands in for the LLVM JNI compiler back end (no registry serves it).
package llvm;

/** Relocation models. */
public enum Model { Kernel }
