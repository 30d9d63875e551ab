package com.adobe.air.ipa;

import java.io.File;

/**
 * Child step of GOAOTCompiler.compileBitcode. Args: options file, bitcode, module count, asm, object.
 */
public class ASMGenerator
{
	public static void main(String[] args) throws Exception
	{
		// Exactly five arguments are expected: a missing one or a non-numeric module count throws
		// before any compiling.
		new GOAOTCompiler((AOTCompilerOptions) AOTCompiler.readObject(new File(args[0])))
			.compileBitcodeImpl(null, new File(args[1]), Integer.parseInt(args[2]), new File(args[3]), new File(args[4]));
	}
}
