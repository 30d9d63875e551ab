package com.adobe.air.ipa;

import java.io.IOException;

/** Placeholder until the AOT issue lands. */
public class HMAOTCompiler extends AOTCompiler
{
    public HMAOTCompiler(AOTCompilerOptions options) throws IOException { super(options); }
}
