/*
 * Compiles an app's ABC bytecode ahead of time into native object files.
 * executeTargetSpecificSteps splits the SWFs into ABCs, then runs compile-abc and as once per ABC
 * and records each object in m_macOFiles. The linking command later receives those objects through
 * appendObjectFilesToCommand and the runtime libraries through appendRuntimeLibToCommand. The
 * constructor registers the compile-abc path and the library paths in m_tools, and both phases
 * read them from there. Only the air runtime adds debugger and AOT libraries; the shell runtime
 * links libruntimehm alone.
 */
package com.adobe.air.ipa;

import com.adobe.air.SDKDamagedException;
import com.adobe.air.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The default AOT compiler. It splits the SWFs into ABCs, compiles each ABC (extension ABCs
 * first) to assembly with the SDK's compile-abc tool, assembles that with as, and links the
 * objects with its runtime libraries (AOTCompiler.linkMachO).
 */
public class HMAOTCompiler extends AOTCompiler
{
	public HMAOTCompiler(AOTCompilerOptions options) throws IOException
	{
		super(options);
		String root = m_opts.airIosSdkRoot;
		// The new tool names get an .exe suffix only when the ld64 path registered by the parent
		// already ends in one.
		String exe = m_tools.get("ld64").endsWith(".exe") ? ".exe" : "";
		m_tools.put("compile-abc", root + BIN_DIR + "/compile-abc/compile-abc" + exe);
		m_tools.put("libruntimehm", root + LIB_DIR + "/libRuntimeHM." + m_opts.target + ".a");
		if (m_targetRuntime.equals("air"))
		{
			String debugger = m_opts.debugger ? "/libDebugger" : "/libNoDebugger";
			m_tools.put("libdebugger1", root + LIB_DIR + debugger + "1." + m_opts.target + ".a");
			m_tools.put("libdebugger2", root + LIB_DIR + debugger + "2." + m_opts.target + ".a");
			m_tools.put("libruntimeaot", root + LIB_DIR + m_opts.supportedProfile + "/libRuntimeAOT." + m_opts.target + ".a");
		}
	}

	@Override
	protected void executeTargetSpecificSteps() throws IOException, ProcessError, InterruptedException, SDKDamagedException
	{
		validateIosSDK();
		convertSwfsToAbc();
		if (m_targetRuntime.equals("shell"))
			moveAbcsToSubDir();
		reportProgress("convertSwfsToAbc");

		// extension ABCs come before the application ABCs
		ArrayList<File> abcs = new ArrayList<File>();
		if (m_opts.extensionsMap != null)
		{
			for (ExtensionData ed : m_opts.extensionsMap.values())
				abcs.addAll(ed.abcs);
		}
		// listFiles gives no fixed order, so the application ABCs are sorted by name; the
		// extensions' ABCs keep the order of the map's values.
		File[] appAbcs = m_abcDir.listFiles((dir, name) -> name.endsWith(".abc"));
		Arrays.sort(appAbcs);
		abcs.addAll(Arrays.asList(appAbcs));

		boolean arm = m_targetArch.equals("arm");
		for (int i = 0; i < abcs.size(); i++)
		{
			// The index keeps names unique across extension and application ABCs; for example,
			// with base name app, the third ABC (i = 2) becomes app-2.s and app-2.o.
			String asm = m_baseName + "-" + i + ".s";
			String obj = m_baseName + "-" + i + ".o";
			// compile-abc gets armv7 or i386 here, while as below gets armv7 or i686 for the same
			// target.
			ArrayList<String> args = createArgs(m_tools.get("compile-abc"), "-arch", arm ? "armv7" : "i386");
			// A level of 0 or less leaves the -O flag off.
			if (m_opts.optLevel > 0)
				appendArgs(args, "-O" + m_opts.optLevel);
			if (m_opts.debugger)
				appendArgs(args, "-debugger");
			if (m_opts.samplerEnabled)
				appendArgs(args, "-sampler");
			appendArgs(args, "-builtin", m_tools.get("builtin"),
					"-abc", m_tools.get(m_targetRuntime.equals("shell") ? "toplevel" : "avmglue"),
					"-o", asm, abcs.get(i).getAbsolutePath());
			launchProcess(args, "compile-abc", "Unable to compile " + abcs.get(i).getName(), true);
			launchProcess(createArgs(m_tools.get("as"), "-arch", arm ? "armv7" : "i686", "-o", obj, asm), "as", "Assembler failed", false);
			m_macOFiles.add(new File(m_tempFolder, obj));
		}
		reportProgress("compileAbcs");
	}

	@Override
	protected void appendObjectFilesToCommand(ArrayList<String> args)
	{
		for (File f : m_macOFiles)
			appendArgs(args, Utils.quote(f.getName()));
	}

	@Override
	protected void appendRuntimeLibToCommand(ArrayList<String> args)
	{
		// On the air runtime, the two debugger libraries and the AOT runtime go ahead of
		// libruntimehm; these are the three paths the constructor registers only for air.
		if (m_targetRuntime.equals("air"))
			appendArgs(args, Utils.quote(m_tools.get("libdebugger1")), Utils.quote(m_tools.get("libdebugger2")), Utils.quote(m_tools.get("libruntimeaot")));
		appendArgs(args, Utils.quote(m_tools.get("libruntimehm")));
	}

	@Override
	protected int getTotalStepCount()
	{
		// convertSwfsToAbc, compileAbcs, linkMachO
		return 3;
	}
}
