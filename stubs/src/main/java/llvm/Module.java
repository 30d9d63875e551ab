// Stands in for the LLVM JNI compiler back end (no registry serves it).
package llvm;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** A module: named functions and globals, kept in a text file (one line per value). */
public class Module
{
    final LLVMContext ctx;
    String triple;
    final Function_vector functions = new Function_vector();
    final GlobalVariable_vector globals = new GlobalVariable_vector();

    public Module(String triple, LLVMContext ctx) { this.triple = triple; this.ctx = ctx; }
    public LLVMContext getContext() { return ctx; }
    public Function_vector getFunctionList() { return functions; }
    public GlobalVariable_vector getGlobalList() { return globals; }
    public Function getFunction(JNIStringRef n) { return (Function) find(functions, n.data()); }
    public GlobalVariable getGlobalVariable(JNIStringRef n) { return (GlobalVariable) find(globals, n.data()); }
    public String getTargetTriple() { return triple; }
    /**
     * Does nothing here, whereas LLVM clears every operand reference in the module.
     */
    public void dropAllReferences() {}
    public void delete() {}

    public Function addFunction(String name, boolean body)
    {
        Function f = new Function(this, name, body);
        functions.add(f);
        return f;
    }

    public GlobalVariable addGlobal(String name, boolean init)
    {
        GlobalVariable g = new GlobalVariable(this, name, init);
        globals.add(g);
        return g;
    }

    /** Links in the values of a module file that are not here yet, and a function named after the file. */
    public void linkIn(File file) throws IOException
    {
        Module lib = parse(Files.readString(file.toPath()), ctx);
        for (Function f : lib.functions)
            if (find(functions, f.name) == null) addFunction(f.name, f.body).attrs.addAll(f.attrs);
        for (GlobalVariable g : lib.globals)
            if (find(globals, g.name) == null) addGlobal(g.name, g.init);
        // Also adds a function with a body named after the linked file, which LLVM's linker does
        // not do.
        addFunction(file.getName(), true);
    }

    private static GlobalValue find(java.util.List<? extends GlobalValue> values, String name)
    {
        for (GlobalValue v : values)
            if (v.name.equals(name)) return v;
        return null;
    }

    /**
     * Writes one tab-separated text line per value after a target line, where LLVM writes binary
     * bitcode.
     */
    void write(String path) throws IOException
    {
        StringBuilder s = new StringBuilder("target\t" + triple + "\n");
        for (Function f : functions)
            s.append("F\t" + f.name + "\t" + f.linkage + "\t" + f.body + "\t" + String.join(",", f.attrs) + "\n");
        for (GlobalVariable g : globals)
            s.append("G\t" + g.name + "\t" + g.linkage + "\t" + g.init + "\n");
        Files.writeString(new File(path).toPath(), s);
    }

    static Module parse(String text, LLVMContext ctx)
    {
        Module m = new Module("", ctx);
        for (String line : text.split("\n"))
        {
            String[] v = line.split("\t", -1);
            if (v[0].equals("target")) m.triple = v[1];
            if (v.length < 4 || !(v[0].equals("F") || v[0].equals("G"))) continue;
            GlobalValue g = v[0].equals("F") ? m.addFunction(v[1], Boolean.parseBoolean(v[3])) : m.addGlobal(v[1], Boolean.parseBoolean(v[3]));
            g.linkage = GlobalValue.LinkageTypes.valueOf(v[2]);
            if (v.length > 4 && !v[4].isEmpty())
                java.util.Collections.addAll(((Function) g).attrs, v[4].split(","));
        }
        return m;
    }
}
