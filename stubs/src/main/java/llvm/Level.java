// Stands in for the LLVM JNI compiler back end (no registry serves it).
package llvm;

/** Code generation optimization levels. */
public enum Level { None, Aggressive }
