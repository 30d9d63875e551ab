package com.adobe.air.ipa;

import java.io.File;

/**
 * Child step of GOAOTCompiler.trimBitcode. Args: options file, module count, start, end.
 */
public class BitcodeTrimmer
{
	public static void main(String[] args) throws Exception
	{
		// The three integers are the module count, start and end, in that order.
		new GOAOTCompiler((AOTCompilerOptions) AOTCompiler.readObject(new File(args[0])))
			.trimBitcodeImpl(Integer.parseInt(args[1]), Integer.parseInt(args[2]), Integer.parseInt(args[3]));
	}
}
