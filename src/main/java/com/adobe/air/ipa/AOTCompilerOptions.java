package com.adobe.air.ipa;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.SortedMap;

/**
 * The settings of one AOT build. IPAOutputStream fills them; the compilers read them, and they
 * reach the child steps serialized (AOTCompiler.writeObject / readObject).
 */
public class AOTCompilerOptions implements Serializable
{
	/**
	 * Options are written by one process and read by the child step. Every field's value must be
	 * serializable, including ExtensionData in extensionsMap and the SortedMap implementations
	 * used.
	 */
	private static final long serialVersionUID = 1L;

	public String target;
	public String namespaceURI;
	public String filename;
	public String airIosSdkRoot;
	public String platformSdkRoot;
	public String outputPath;
	public String extLibDir;
	public String stackSize;
	public String supportedProfile;
	public String baseName;
	public int optLevel;
	public int inlineLevel;
	public int verbosity;
	public int moduleSplitLimit;
	public int poolSize;
	public int timeoutSeconds;
	public boolean compressSWF;
	public boolean noStrip;
	public boolean enableSSC;
	public boolean force32Bit;
	public boolean dryRun;
	public boolean interpreter;
	public boolean linkAllFrameworks;
	public boolean debugger;
	public boolean debugRuntime;
	public boolean debugBuiltins;
	public boolean samplerEnabled;
	public boolean logPerf;
	public boolean hideAneSymbols;
	public boolean generateDSYM;
	public boolean aotSecondarySwfs;
	public boolean includePushNotification;
	public ArrayList<String> linkerOptions;
	public LinkedHashMap<String, ExtensionData> extensionsMap;
	public ArrayList<File> shellAbcs;
	public File rootSwf;
	/** The root SWF's path in the package; its stripped copy goes there. */
	public String rootSwfPath;
	public File tempFolder;
	public SortedMap<String, File> secondarySWFs;
	public SortedMap<String, File> strippedSWFs;
}
