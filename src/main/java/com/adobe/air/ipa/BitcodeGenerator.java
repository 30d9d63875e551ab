/*
 * Rebuilds a GOAOTCompiler in its own process from the serialized options in args[0], adds the
 * name-sorted .abc files of folder args[1], and runs convertAbcToLlvmBitcodeImpl on them.
 */
package com.adobe.air.ipa;

import java.io.File;
import java.util.Arrays;

/**
 * Child step of GOAOTCompiler.convertAbcToLlvmBitcode. Args: options file, ABC folder.
 */
public class BitcodeGenerator
{
	public static void main(String[] args) throws Exception
	{
		GOAOTCompiler compiler = new GOAOTCompiler((AOTCompilerOptions) AOTCompiler.readObject(new File(args[0])));
		File[] abcs = new File(args[1]).listFiles((dir, name) -> name.endsWith(".abc"));
		Arrays.sort(abcs);
		compiler.m_abcFiles.addAll(Arrays.asList(abcs));
		compiler.convertAbcToLlvmBitcodeImpl();
	}
}
