package com.adobe.air.ipa;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.SortedMap;

/** Placeholder until the AOT issue lands. */
public class AOTCompilerOptions implements Serializable
{
    public String target, namespaceURI, filename, airIosSdkRoot, platformSdkRoot, outputPath, extLibDir, stackSize, supportedProfile, baseName;
    public int optLevel, inlineLevel, verbosity, moduleSplitLimit, poolSize, timeoutSeconds;
    public boolean compressSWF, noStrip, enableSSC, force32Bit, dryRun, interpreter, linkAllFrameworks, debugger, debugRuntime, debugBuiltins, samplerEnabled, logPerf, hideAneSymbols, generateDSYM, aotSecondarySwfs, includePushNotification;
    public ArrayList<String> linkerOptions;
    public LinkedHashMap<String, ExtensionData> extensionsMap;
    public ArrayList<File> shellAbcs;
    public File rootSwf, tempFolder;
    public SortedMap<String, File> secondarySWFs, strippedSWFs;
}
