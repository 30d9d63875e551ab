package com.adobe.air.ipa;

import java.io.File;

/**
 * Child step of GOAOTCompiler.linkAndOptimizeBitcode. Args: options file.
 */
public class BitcodeOptimizer
{
	public static void main(String[] args) throws Exception
	{
		// The options arrive serialized in args[0], and the Impl step runs in this process.
		new GOAOTCompiler((AOTCompilerOptions) AOTCompiler.readObject(new File(args[0]))).linkAndOptimizeBitcodeImpl();
	}
}
