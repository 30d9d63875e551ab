package com.adobe.air.ipa;

import com.adobe.air.InvalidInputException;
import com.adobe.air.Listener;
import com.adobe.air.SDKDamagedException;
import com.adobe.air.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

/**
 * Drives the machine-dependent part of an AOT build: it resolves target, SDK roots and tool paths
 * in the constructor, then links the Mach-O executable. Subclasses supply the target-specific
 * steps, object files and runtime libs through the empty protected hooks.
 */
public class AOTCompiler
{	
	// external inputs
	protected AOTCompilerOptions m_opts = null;
	
	// outputs and intermediaries
	protected Vector<File> m_macOFiles = new Vector<File>();
	private java.io.File m_macExe = null;
	
	// work vars
	protected String m_baseName = "AOTBuildOutput";
	protected String m_targetArch = "arm";
	protected String m_targetRuntime = "air";
	protected boolean m_verbose = false;
	private boolean m_useCaptiveSdk = false;
	protected File m_tempFolder = null;
	private java.io.File m_outputFolder = null;
	private String m_captiveSdkRoot = null;
	private String m_platformSdkRoot = null;
	protected File m_abcDir = null;
	private int m_currStep;
	private int m_totalSteps;
	private Listener m_listener;
	
	// cached paths to all sub-command tools
	protected HashMap<String, String> m_tools = new HashMap<String, String>();
	
	// true when the host OS is macOS
	private boolean m_hostIsMac = System.getProperties().getProperty("os.name").indexOf("Mac") != -1;
	
	// libarclite is force-loaded for ANEs only when linking against a platform SDK on a Mac
	// and the library is actually present
	private boolean m_modernObjCSupported = false;
	private String m_libArcLite = null;
	
	/**
	 * Orders timings by duration, longest first.
	 */
	class Timing implements Comparable<Timing>
	{
		public long timeMS;
		public String name;
		public Timing(long aTimeMS, String aName)
		{
			timeMS = aTimeMS;
			name = aName;
		}
		public int compareTo(Timing t) 
		{
			// Descending order
			return (int)(t.timeMS-timeMS);
		}
	}
	
	protected static ArrayList<String> createArgs(String... args) 
	{
		return new ArrayList<String>(Arrays.asList(args));
	}

	protected static void appendArgs(ArrayList<String> args, String... moreargs) 
	{
		args.addAll(Arrays.asList(moreargs));
	}
	
	protected static void appendArgs(ArrayList<String> args, List<String> moreargs) 
	{
		args.addAll(moreargs);
	}
	
	private static final int COMMAND_NOT_FOUND = 127;
	
	// sdk layout
	protected static final String LIB_DIR = "/lib";
	protected static final String BIN_DIR = "/bin";
	
	// linker files locations from the sdk root
	private static final String STUB_DIR = "/stub";

	protected static final int DEFAULT_MAX_HEAP = 1024;
	protected static final double MAX_HEAP_MULTIPLIER = 3;
    private static final String DEFAULT_FRAMEWORK_DIR = "/System/Library/Frameworks";

	///////
	
	public void setListener(Listener listener)
	{
		m_listener = listener;
	}
	
	protected static void checkAndReportMissingGPLComponent(String path) throws SDKDamagedException
	{
		if(!(new File(path).exists()))
		{
			throw new SDKDamagedException(path, false, true);
		}
	}

	/**
	 * A new builder that compiles all ABCs to platform specific machine code.
	 * Remember to call generateMachineBinaries() for full machine dependent generation.
	 * @param options The compiler options.
	 * @throws IOException .
	 */
	public AOTCompiler(AOTCompilerOptions options) throws IOException
	{
		m_opts = options;
		m_verbose = m_opts.verbosity > 0 ;
		
		m_outputFolder = new File(m_opts.outputPath); 
		m_captiveSdkRoot = m_opts.airIosSdkRoot;
		
		try
		{
			// Splits on the last '-' so an architecture that contains a dash survives. For example
			// "x86-simulator-air" gives arch "x86-simulator" and runtime "air". A target with no
			// '-' gives delim -1, substring throws, and that is reported as an invalid target.
			int delim = m_opts.target.lastIndexOf('-');
			m_targetArch = m_opts.target.substring(0, delim);
			m_targetRuntime = m_opts.target.substring(delim + 1, m_opts.target.length());
		}
		catch(Exception e)
		{
			throw new UnsupportedOperationException("Invalid target '" + m_opts.target + "'");
		}
		
		if( !(m_targetArch.equals("arm") || 
				m_targetArch.equals("x86") || 
				m_targetArch.equals("x86-simulator")))
		{
			throw new UnsupportedOperationException("Unknown architechture '" + m_targetArch + "'");
		}
		
		if( !(m_targetRuntime.equals("air") || m_targetRuntime.equals("shell")) )
		{
			throw new UnsupportedOperationException("Unknown runtime type '" + m_targetRuntime + "'");
		}

		// An explicit platform SDK always wins. Otherwise arm falls back to the captive SDK, and
		// only the x86 targets need a platform SDK path.
		if (m_opts.platformSdkRoot != null)
		{
			// Simply use what has been explicitly provided to us.
			m_platformSdkRoot = m_opts.platformSdkRoot;
		}
		else if(m_targetArch.equals("arm"))
		{
			m_useCaptiveSdk = true;
		}
		else if (m_targetArch.equals("x86-simulator"))
		{
			final String komodoEnvVar = "${env.AIR_PATH_TO_SIMULATOR_SDK}";

			File platformSDKRootFolder = new File(komodoEnvVar);
			if (!platformSDKRootFolder.exists())
        	{
        		throw new InvalidInputException("Use -platformsdk option to specify iPhone Simulator SDK.");
        	}
			else
			{
				m_platformSdkRoot = komodoEnvVar;
			}
		}
		else if(m_targetArch.equals("x86"))
		{
				if (m_opts.platformSdkRoot != null)
				{
					m_platformSdkRoot = m_opts.platformSdkRoot;
				}
				else 
				{
					m_platformSdkRoot = "/Applications/Xcode.app/Contents/Developer/Platforms/MacOSX.platform/Developer/SDKs/MacOSX10.8.sdk";
				}
			}
		
		// libarclite is only considered on a Mac host with a platform SDK. It is then kept only if
		// the file is really present, so the -force_load below never names a missing file.
		m_modernObjCSupported = (m_hostIsMac && !m_useCaptiveSdk);
		if (m_modernObjCSupported)
		{
			if (m_targetArch.equals("x86-simulator"))
			{
				m_libArcLite = new File(m_platformSdkRoot + "/../../../../../../Developer/Toolchains/XcodeDefault.xctoolchain/usr/lib/arc/libarclite_iphonesimulator.a").getAbsolutePath();
			}
			else
			{
				m_libArcLite = new File(m_platformSdkRoot + "/../../../../../../Developer/Toolchains/XcodeDefault.xctoolchain/usr/lib/arc/libarclite_iphoneos.a").getAbsolutePath();
			}
			
			m_modernObjCSupported = (new File(m_libArcLite)).exists();
		}
		
		// All output is hierarchical. 
		// We place temp, intermediate files in a .tmp folder under output path
		if(m_opts.baseName != null)
		{
			m_baseName = m_opts.baseName;
		}
		else if(!m_opts.interpreter && m_targetRuntime.equals("shell"))
		{
			// In shell mode without a base name, the last shell ABC names the output. For example
			// "main.abc" becomes "main". A name with no '.' makes lastIndexOf return -1, and
			// substring then throws.
			m_baseName = m_opts.shellAbcs.get(m_opts.shellAbcs.size() - 1).getName();
			
			// rip off the .abc extension if specified.
			m_baseName = m_baseName.substring(0, m_baseName.lastIndexOf('.'));
		}
		
		// The resolved base name and temp folder are written back into the options. This is
		// because the options object is serialized and handed to child ADT processes.
		m_opts.baseName = m_baseName;
		
		if(m_opts.tempFolder != null)
		{
			m_tempFolder = m_opts.tempFolder;
		}
		else if(!m_opts.interpreter && m_targetRuntime.equals("shell"))
		{
			m_tempFolder = new File(m_outputFolder, m_baseName + ".tmp");
			m_tempFolder.mkdirs();
			
			for(File abcFile : m_opts.shellAbcs)
			{
				File f = new File(m_tempFolder, abcFile.getName());
				Utils.copyTo(abcFile, f);
				m_abcFiles.add(f);
			}	
		}
		else 
		{
			// createTempFile reserves a unique name in the output folder. The file is then deleted
			// and recreated as a directory under that name.
			m_tempFolder = java.io.File.createTempFile(m_baseName, null, m_outputFolder);
			m_tempFolder.delete();
			m_tempFolder.mkdirs();
		}
		
		m_opts.tempFolder = m_tempFolder;

		m_abcDir = new File(m_tempFolder, "ABCFiles");
		// SWFSplitter writes extracted ABCs here, and moveAbcsToSubDir moves the shell ABCs here
		// as well.
		m_abcDir.mkdir();

		//populate the array with all the path to the various tools.
		String osName = System.getProperty("os.name");
		String exeSuffix = ""; 
		// Only Windows and macOS hosts are accepted. Windows tool binaries carry the ".exe"
		// suffix.
		if(osName.contains("Windows"))
		{
			exeSuffix = ".exe";
		}
		else if (!m_hostIsMac)
		{
			throw new UnsupportedOperationException("Functionality not supported on : " + osName);
		}
		
		// The simulator and x86 targets both use the 386 assembler; only arm uses the arm one.
		m_tools.put("as", 	m_opts.airIosSdkRoot + BIN_DIR + "/as/" + "as-" + (m_targetArch.equals("arm") ? "arm" : "386") + exeSuffix);

		// ld64 is a mach-o linker. We use this to link .o and .s files with sdk provided libraries to 
		// get the final executable.
		m_tools.put("ld64", m_opts.airIosSdkRoot + BIN_DIR + "/ld64/ld64" + exeSuffix);

		m_tools.put("builtin", m_opts.airIosSdkRoot + LIB_DIR + "/builtin.abc");

		// glue
		m_tools.put("avmglue",  m_opts.airIosSdkRoot + LIB_DIR + m_opts.supportedProfile + "/avmglue.abc");

		// make sure we can get to the bundled GPL binaries. Report if missing
		checkAndReportMissingGPLComponent(m_tools.get("as"));
		
		// libgcc.a is checked here, before any build step runs, so a damaged SDK is reported
		// early.
		checkAndReportMissingGPLComponent(m_opts.airIosSdkRoot + LIB_DIR + "/gcc/libgcc.a");

		if(m_targetRuntime.equals("air"))
		{
			m_tools.put("libNotification",  m_opts.airIosSdkRoot + LIB_DIR + "/libNotification." + m_opts.target + ".a");
		}
		
		if(m_targetRuntime.equals("shell"))
		{
			m_tools.put("toplevel",  m_opts.airIosSdkRoot + LIB_DIR + "/shell_toplevel.abc");
		}
	}
		
	/**
	 * Quotes arguments by default. Any non-zero exit becomes a ProcessError carrying the tool name
	 * and message.
	 */
	public void launchProcess(List<String> argv, String name, String msg, boolean displayProcessErrors) throws ProcessError, IOException
	{	
		int retcode = launchProcess(argv, displayProcessErrors, true);
		if(retcode != 0) throw new ProcessError(name, msg, retcode);
	}
	
	public void launchProcess(List<String> argv, String name, String msg, boolean displayProcessErrors, boolean quoteArgs) throws ProcessError, IOException
	{	
		int retcode = launchProcess(argv, displayProcessErrors, quoteArgs);
		if(retcode != 0) throw new ProcessError(name, msg, retcode);
	}
	
	// error output from the child process is dumped to stdout, if so configured.
	private int launchProcess(List<String> argv, boolean displayProcessErrors, boolean quoteArgs) throws IOException
	{
		if(m_verbose) 
		{
			for(String arg : argv)
			{
				System.out.print(arg + " ");
			}
			System.out.println("");
		}

		// dry run: only print the command
		if(m_opts.dryRun) return 0;
		
		int retCode = 1;
		
		try
		{
			// The child runs with the temp folder as its working directory. Relative paths such as
			// the "../" output of ld64 depend on this.
			Process process = Utils.execSafely(m_tempFolder, argv, quoteArgs, null);

			// eat up anything the program has to say if not in verbose mode
			com.adobe.ucf.Utils.OutputEater consumeInput = new com.adobe.ucf.Utils.OutputEater(process.getInputStream(), (m_opts.logPerf)?System.out:null);
			// Both streams are drained on their own threads so the child cannot block on a full
			// pipe. Stdout is only shown when perf logging is on.
			com.adobe.ucf.Utils.OutputEater consumeErr = new com.adobe.ucf.Utils.OutputEater(process.getErrorStream(), ((m_verbose || displayProcessErrors)?System.out:null));
			consumeInput.start();
			consumeErr.start();

			// call waitFor to check for the proper return value.
			retCode = process.waitFor();

			// Wait for I/O completed before returning
			consumeInput.join();
			consumeErr.join();

		}
		catch(java.lang.InterruptedException ie)
		{
			Thread.currentThread().interrupt();
		}
		
		return retCode;
	}
	
	// generate an empty file in the temp space, replacing any existing file
	public File getNewTempFile(String path) throws IOException
	{
		File tempFile = new File(m_tempFolder, path);

		// Any existing file is replaced by an empty one. Missing parent directories are created so
		// nested SWF paths work.
		if (tempFile.exists())
		{
			tempFile.delete();
		}
		
		// create subdirectories if needed
		boolean parentDirectoryExists = tempFile.getParentFile().exists();
		if (!parentDirectoryExists)
		{
			parentDirectoryExists = tempFile.getParentFile().mkdirs();
		}

		tempFile.createNewFile();
		
		return tempFile;
	}

	// move the abc files into the ABCFiles subdirectory
	protected void moveAbcsToSubDir() throws IOException
	{
		for(File f : m_abcFiles)
		{
			// renameTo fails across file systems or when the target exists, and either case is
			// reported as an IOException.
			if(!f.renameTo(new File(m_abcDir, f.getName()))) 
				throw new IOException("Couldn't move " + f.getName());
		}
	}
	
	protected void convertSwfsToAbc() throws InvalidInputException, IOException, ProcessError
	{
		// Don't need to do this for Shell
		if(m_targetRuntime.equals("shell")) return;
		
		// The root SWF is always split. Secondary SWFs are split only when aotSecondarySwfs is
		// set; otherwise they are registered unchanged.
		convertSwfToAbc(m_opts.rootSwf, m_opts.rootSwfPath);

		Set<String> secondarySwfKeys = m_opts.secondarySWFs.keySet();
		Iterator<String> secondarySwfKeyIter = secondarySwfKeys.iterator();
		while (secondarySwfKeyIter.hasNext())
		{
			String key = secondarySwfKeyIter.next();
			File secondarySwfFile = m_opts.secondarySWFs.get(key);
			
			if (m_opts.aotSecondarySwfs)
				convertSwfToAbc(secondarySwfFile, key);
			else
				addStrippedSWFWithPath(secondarySwfFile, key);
		}
	}
	
	// split the SWF into a stripped SWF and its ABCs, which are written to m_abcDir
	protected void convertSwfToAbc(File swfFile, String path) throws InvalidInputException, IOException, ProcessError
	{
		File strippedSwfFile = getNewTempFile(path);
		// The options reach the child JVM through this serialized file. It is deleted once the
		// child has finished.
		File serFile = getNewTempFile("SWFSplitter_opts.ser");
		ArrayList<String> args = createArgs("com.adobe.air.ipa.SWFSplitter",
							 writeObject(m_opts, serFile),
							 swfFile.toString(),
							 strippedSwfFile.toString(),
							 m_abcDir.getPath());
		
		// The heap is this JVM's max in MB, raised to at least 1024. For example, a 512 MB max
		// becomes 1024; a 64-bit child then gets 1024 * 3 = 3072 MB in invokeADT.
		long xmx = Runtime.getRuntime().maxMemory();
		xmx = xmx / 1024 / 1024;
		
		if(xmx < DEFAULT_MAX_HEAP) xmx = DEFAULT_MAX_HEAP;
		invokeADT(256, xmx, MAX_HEAP_MULTIPLIER, null, args.toArray(new String[0]));

		serFile.delete();
		
		addStrippedSWFWithPath(strippedSwfFile, path);
	}
	
	protected void addStrippedSWFWithPath(File source, String path)
	{	
		m_opts.strippedSWFs.put(path, source);
	}
	
	protected int getTotalStepCount()
	{
		// Returns -1 unless a subclass overrides it. reportProgress divides by this count + 1.
		return -1;
	}
	
	protected void executeTargetSpecificSteps() throws IOException, ProcessError, InterruptedException, SDKDamagedException
	{
		
	}

	public Vector<File> m_abcFiles = new Vector<File>();
	
	protected void appendObjectFilesToCommand(ArrayList<String> args) 
	{
		
	}
	
	protected void appendRuntimeLibToCommand(ArrayList<String> args) 
	{
		
	}
	
	// Step 2 & 3
	protected void linkMachO() throws IOException, ProcessError
	{
		if(m_targetRuntime.equals("shell"))
		{
			m_macExe = new java.io.File(m_outputFolder, m_baseName);
		}
		else
		{
			// For air output the executable gets a unique temp name in the output folder. For
			// shell output it is named after the base name.
			m_macExe = java.io.File.createTempFile("aot", null, m_outputFolder);
		}
		
		// The order of the ld64 arguments matters: search paths and frameworks come before
		// objects, and libraries follow them.
		ArrayList<String> args = createArgs(m_tools.get("ld64"), "-pie", "-ObjC", "-dead_strip", "-Z");
		appendArgs(args, "-arch", getTargetArch());
		
		String frameworkDir = null; 
		
		if (m_useCaptiveSdk)
		{
			appendArgs(args, "-L" + Utils.quote(m_captiveSdkRoot + STUB_DIR));
			frameworkDir = m_captiveSdkRoot + STUB_DIR;
		}
		else 
		{
			appendArgs(args, "-syslibroot", Utils.quote(m_platformSdkRoot));
			if (m_hostIsMac)
			{
				appendArgs(args, "-L/usr/lib");
				frameworkDir = DEFAULT_FRAMEWORK_DIR;
			} 
			else
			{
				appendArgs(args, "-L" + Utils.quote(m_platformSdkRoot + "/usr/lib"));
				frameworkDir = m_platformSdkRoot + DEFAULT_FRAMEWORK_DIR;
			}

			if (!m_targetArch.equals("arm"))
			{
				if (m_targetArch.equals("x86"))
					appendArgs(args, "-L" + Utils.quote(m_platformSdkRoot + "/usr/lib/gcc/i686-apple-darwin10/4.2.1"),
							"-L" + Utils.quote(m_platformSdkRoot + "/usr/lib/gcc/i686-apple-darwin11/4.2.1"));

				// Get libgcc.a
				String gccLibraryRoot = m_platformSdkRoot + "/../../usr/llvm-gcc-4.2/lib/gcc/";
				File gccLibraryRootDir = new File(gccLibraryRoot);

				if (!gccLibraryRootDir.exists()) {
					gccLibraryRoot = m_platformSdkRoot + "/../../../../../usr/llvm-gcc-4.2/lib/gcc/";
					gccLibraryRootDir = new File(gccLibraryRoot);
				}

				if (!gccLibraryRootDir.exists()) {
					gccLibraryRoot = m_platformSdkRoot + "/../../../../../usr/lib/llvm-gcc/";
					gccLibraryRootDir = new File(gccLibraryRoot);
				}

				if (!gccLibraryRootDir.exists()) {
					throw new SDKDamagedException(gccLibraryRoot, false, true);
				}
				
				File gccDir = null;
				// The empty entry tries root + "/4.2.1/" directly. If no entry exists, gccDir
				// holds the last candidate, and that path is the one reported.
				String [] subdirs = {"i686-apple-darwin10", "i686-apple-darwin11", ""};
				int gccDirIter = 0;
				String gccDirPath;
				
				// Keep on trying till you find a gcc library dir that exists
				while (gccDirIter < subdirs.length)
				{
					gccDirPath = gccLibraryRoot + subdirs[gccDirIter]+ "/4.2.1/";
					gccDir = new File(gccDirPath);
					if (gccDir.exists())
						break;
					
					gccDirIter++;
				}

				if (!gccDir.exists()) {
					throw new SDKDamagedException(gccDir.getAbsolutePath() + "/libgcc.a", false, true);
				}

				appendArgs(args, Utils.quote(gccDir.getAbsolutePath() + "/libgcc.a"));
			}
		}
		appendArgs(args, "-F"+ Utils.quote(frameworkDir));
		appendArgs(args, "-L" + Utils.quote(m_captiveSdkRoot + LIB_DIR));
		// The output path is relative to the temp folder, the working directory of ld64. It
		// reaches the output folder when the temp folder sits directly inside it.
		appendArgs(args, "-o", Utils.quote("../" + m_macExe.getName()));
		appendArgs(args, "-exported_symbol", "_main");
		appendObjectFilesToCommand(args);
		
		// -nostrip keeps the local symbols in the executable
		if(!m_opts.noStrip)
		{
			// With ANEs and libarclite, the local_nostrip list keeps the listed local symbols.
			// Otherwise -x strips all non-global symbols.
			if (m_opts.extensionsMap != null && m_opts.extensionsMap.size() > 0 && m_modernObjCSupported)
			{
				appendArgs(args, "-non_global_symbols_no_strip_list", Utils.quote(m_opts.airIosSdkRoot + LIB_DIR + "/local_nostrip." + m_opts.target + ".txt"));
			}
			else
			{
				appendArgs(args, "-x");
			}
		}

		// User linker options replace the default minimum iOS version. They do not add to it.
		if(m_opts.linkerOptions != null && !m_opts.linkerOptions.isEmpty())
		{
			args.addAll(m_opts.linkerOptions);
		}
		else 
		{
			// default minimum iOS version
			appendArgs(args, "-ios_version_min", "4.3");	
		}
		
		appendRuntimeLibToCommand(args);

		if (m_targetRuntime.equals("air") && m_opts.includePushNotification)
		{
			appendArgs(args, Utils.quote(m_tools.get("libNotification")));
		}

		if (m_targetArch.equals("x86"))
		{
			appendArgs(args, "-lstdc++.6", "-lcrt3.o", "-lcrt1.10.5.o", "-lgcc_s.10.5", "-lSystem.B_debug", "-lz", "-macosx_version_min", "10.5.6", 
					   "-framework", "CoreServices");
		}
		else
		{
			if (m_targetArch.equals("arm"))
			{
				appendArgs(args, "-lgcc_s.1", "-lSystem.B");
			}
			else
			{
				appendArgs(args, "-lSystem");
			}
				
			appendArgs(args, "-lstdc++.6", "-lcrt1.o", 
						"-lz", "-lobjc", 
						"-framework", "CoreFoundation", 
						"-framework", "UIKit", 
						"-framework", "MobileCoreServices", 
						"-framework", "CoreGraphics", 
						"-framework", "Foundation", 
						"-framework", "SystemConfiguration", 
						"-framework", "AudioToolbox", 
						"-framework", "CFNetwork", 
						"-framework", "QuartzCore", 
						"-framework", "OpenGLES",  
						"-framework", "CoreLocation",
						"-framework", "CoreMedia",
						"-framework", "CoreVideo",
						"-framework", "AVFoundation",
						"-framework", "Security");
			
			// The actual framework dependencies of the extensions are unknown here,
			// so link every possible one when requested
			if (m_opts.linkAllFrameworks && m_opts.extensionsMap != null && m_opts.extensionsMap.size() > 0)
			{
				appendArgs(args,
							"-framework", "Accelerate", 
							"-framework", "AddressBook",
							"-framework", "AddressBookUI",
							"-framework", "AssetsLibrary",
							"-framework", "CoreAudio", 
							"-framework", "CoreData",
							"-framework", "CoreMotion",
							"-framework", "CoreTelephony",
							"-framework", "CoreText",
							"-framework", "EventKit", 
							"-framework", "EventKitUI", 
							"-framework", "ExternalAccessory", 
							"-framework", "GameKit",
							"-framework", "IOKit",
							"-framework", "ImageIO",
							"-framework", "MapKit",
							"-framework", "MediaPlayer",
							"-framework", "MessageUI", 
							"-framework", "OpenAL",
							"-framework", "QuickLook", 
							"-framework", "StoreKit", 
							"-framework", "iAd");
			}
		}
		
		// suppress linker warnings unless verbose or extensions are present,
		// extension warnings are not discarded
		if(!m_verbose && (m_opts.extensionsMap == null || m_opts.extensionsMap.size() == 0)) appendArgs(args, "-w");
		
		if (m_opts.extensionsMap != null && m_opts.extensionsMap.size() > 0)
		{
			for (ExtensionData ed : m_opts.extensionsMap.values())
			{					
				assert(ed.id != null);
				
				// With hideAneSymbols set, each ANE is first relinked so that its symbols are
				// renamed per extension id. This avoids clashes between extensions.
				ExtensionData extData = m_opts.hideAneSymbols ? hideAneSymbols(ed) : ed;
				
				if (extData.linkerOptions != null && extData.linkerOptions.size() > 0)
					appendArgs(args, extData.linkerOptions);
				
				if (extData.dependencyOptions != null && extData.dependencyOptions.size() > 0)
					appendArgs(args, extData.dependencyOptions);

				// Every exported ANE symbol must stay visible in the final executable, so each one
				// gets the C underscore prefix.
				assert(extData.exportedSymbols != null);
				for (String symbol : extData.exportedSymbols)
				{
					appendArgs(args, "-exported_symbol", "_" + symbol);
				}
			}

			// Now all of our ExtensionData directives have been added
			// we can add the link for libarclite if we need it.
			if (m_modernObjCSupported)
			{
				appendArgs(args, "-force_load", Utils.quote(m_libArcLite));
			}
		}		
		
		if(m_verbose) System.out.println("# Generating executable...");

		// We don't need good error handling - merely propagate to our caller
		launchProcess(args, "ld64", "Unable to generate executable", true, /*quote args*/false);

		// Run dsymutil to extract DWARF into exe.dSYM
		if (m_hostIsMac  && ( (m_opts.extensionsMap != null && m_opts.extensionsMap.size() > 0)
				 || m_opts.generateDSYM))
		{
			if (m_verbose)
				System.out.println("# Extracting DWARF info...");

			try
			{
				String dsymFileName = m_opts.outputPath + "/" + m_opts.filename + ".app.dSYM"; 
				
				File oldDsymFile = new File(dsymFileName);
				boolean oldFileDeleted = true;
				// An old dSYM that can't be removed skips generation rather than failing the
				// build.
				if (oldDsymFile.exists())
				{
					oldFileDeleted = Utils.deleteAll(oldDsymFile);
				}
				if (oldFileDeleted)
				{
					// dsymutil output is shown in verbose mode so the developer
					// can see where debug information can't be found.
					args = createArgs("dsymutil", "-o", dsymFileName, m_macExe.getCanonicalPath());
					launchProcess(args, "dsymutil", "failed to extract DWARF info", m_verbose);
				}
				else
				{
					System.out.println("Warning: Skipping dsym file generation. Unable to delete " + dsymFileName);					
				}
			} 
			catch (ProcessError pe)
			{
				// A dsymutil failure is not fatal.
				if (m_verbose)
					System.out.println("Warning: " + pe.getMessage());

				// Exit code 127 is the shell's code for a command that was not found.
				if ( pe.getExitCode() == COMMAND_NOT_FOUND )
				{
					System.out.println("Warning: dsymutil: Command not found");
				}
			}
		}
	}
	
	// relink the ANE lib into a single object whose exported symbols are aliased with the extension id
	private ExtensionData hideAneSymbols(ExtensionData extData) throws IOException, ProcessError 
	{	
		// Returns a new ExtensionData. Its exported symbols are the aliases, and its dependency
		// options name the relinked object. The caller's copy is not changed.
		ExtensionData ed = new ExtensionData(extData.id);
		
		// fill the extension vars. Most are read only 
		ed.abcs = extData.abcs;
		ed.linkerOptions = extData.linkerOptions;
		ed.dependencySupported = extData.dependencySupported;
		
		ArrayList<String> args = createArgs(m_tools.get("ld64"), "-r", "-ObjC", "-arch", getTargetArch());
		assert(extData.exportedSymbols != null);
		for(String symbol : extData.exportedSymbols)
		{
			// For example, id "ext" and symbol "Init" make "_Init" reachable as "_ext_Init", and
			// only that alias is exported.
			String alias = extData.id + "_" + symbol;
			appendArgs(args, "-alias", "_" + symbol, "_" + alias );
			appendArgs(args, "-exported_symbol", "_" + alias);
			ed.exportedSymbols.add(alias);
		}
		
		// add all libs to supress any link issues.
		if (!extData.dependencySupported && extData.linkerOptions != null && extData.linkerOptions.size() > 0)
		{
			if (m_useCaptiveSdk)
			{
				appendArgs(args, "-Z", "-L", Utils.quote(m_captiveSdkRoot + STUB_DIR), "-F", Utils.quote(m_captiveSdkRoot + STUB_DIR));
			}
			else
			{ 
				assert m_platformSdkRoot != null;
				appendArgs(args, "-syslibroot", Utils.quote(m_platformSdkRoot));
			}
			
			appendArgs(args, extData.linkerOptions);
		}
		
		if (extData.dependencyOptions != null && extData.dependencyOptions.size() > 0)
		{
			appendArgs(args, extData.dependencyOptions);
		}
		
		String output = Utils.quote(new File(m_tempFolder, extData.id + ".o").getAbsolutePath());
		
		appendArgs(args, "-o", output);
		
		launchProcess(args, "ld64", "Unable to link ANE lib" + extData.id, false, false);
		// The relinked .o takes the place of the original library in the final link.
		ed.dependencyOptions.add(output);
		return ed;
	}
	
	private String getTargetArch()
	{
		return m_targetArch.equals("arm")?"armv7":"i386"; 
	}
	
	/**
	 *
	 * Checks that all tools of the captive SDK are present when building for arm-air
	 * without the interpreter.
	 *
	 * @throws SDKDamagedException
	 */
	public void validateIosSDK() throws SDKDamagedException
	{
		if(m_opts.target.equals("arm-air") && !(m_opts.interpreter))
		{
			for(String filePath : m_tools.values())
			{
				// Only tool paths under the captive SDK root are checked; platform SDK paths are
				// skipped.
				if ( ( filePath.indexOf(m_captiveSdkRoot) >= 0 ) && !( new File(filePath).exists() ) ) {
					throw new SDKDamagedException(filePath);
				}
			}			
		}
	}
	
	/**
	 *
	 * Step by step code for machine dependent processes
	 * @throws SDKDamagedException  
	 */
	public void generateMachineBinaries() throws IOException, InvalidInputException, SDKDamagedException
	{
		boolean success = false;
		try
		{
			LogTiming("Step_0:Start");
			
			// The steps run in this order: target-specific steps, then the link, then chmod. The
			// progress count starts at zero.
			m_totalSteps = getTotalStepCount();
			m_currStep = 0;
			
			// Step 1
			executeTargetSpecificSteps();
			
			// Step 2 & 3
			linkMachO();
			reportProgress("linkMachO");
			
			// Set Permission appropriately (chmod a+x)
			if (m_hostIsMac)
			{
				// The executable is made runnable for all users on Mac hosts.
				Runtime.getRuntime().exec(new String[] { "chmod", "a+x", m_macExe.getAbsolutePath() }).waitFor();
			}
			
			LogPerfMsg("ExecutableSize " + m_macExe.length());
			success = true;
		}
		catch(ProcessError e)
		{
			if(m_verbose) e.printStackTrace();
			throw new InvalidInputException("Compilation failed while executing : " + e.getProcessName());
		}
		catch(SDKDamagedException e)
		{
			throw e;
		}
		catch(Exception e)
		{
			if(m_verbose) e.printStackTrace();
			throw new InvalidInputException("Compilation failed...");
		}
		finally
		{
			// always clean up unless verbose
			if (!m_verbose && !success && m_macExe != null && m_macExe.exists())
			    m_macExe.delete();
		}
	}
	
	protected void reportProgress(String msg)
	{
		LogTiming("Step_" + (m_currStep + 1) + ":" + msg);
		// The percentage is taken against totalSteps + 1, so the final step never reads 100. For
		// example, with 3 steps the first call reports 1/4 = 25%.
		int percentDone = (int)(((float)(++m_currStep)/(float)(m_totalSteps + 1)) * 100);
		if(m_listener != null) m_listener.progress(percentDone, 100);
	}
	
	// Runs an ADT subcommand in a child JVM with its own heap settings
	protected void invokeADT(int minHeap, long maxHeap, double maxHeapMultiplier, String xss, String[] args) throws IOException, ProcessError
	{
		List<String> newArgs = new ArrayList<String>();
		newArgs.add("java");  // Java installation must be on PATH.

		// Enable assertions in the child ADT if they're enabled here.
		if (assertsEnabled() || (m_opts.verbosity > 1))
		{
			newArgs.add("-ea");
		}

		String javaVMName = System.getProperty("java.vm.name");
		// The JVM is detected as 64-bit only when its VM name contains "64".
		boolean is64BitJVM = (javaVMName.contains("64"));
		boolean need32BitFlag = false;
		
		if (m_opts.force32Bit) 
		{
			if (is64BitJVM) 
			{
				// a 32 bit child was requested but this JVM is 64 bit
				assert(false);
				return;
			}
			else
			{
				// On Mac, start the child adt process in 32 bit mode
				if (m_hostIsMac) 
				{
					need32BitFlag = true;
				}
			}
		}
			
		if (need32BitFlag)
		{
			newArgs.add("-d32");
		}

		// ADT_AOT_DEBUG_MATCH has the form "subcommand;opt1;opt2". The child JVM waits for a
		// debugger only when the subcommand matches and every option appears in its arguments.
		String debugMatch = System.getenv("ADT_AOT_DEBUG_MATCH");
		if("".equals(debugMatch))
		{
			debugMatch = null;
		}
		
		String argsStr = "";
		for(int i = 1; i < args.length; i++) 
		{
			argsStr += ' ' + args[i];
		}

		if(m_verbose || debugMatch != null) 
		{
			System.err.println("# invoking ADT " + args[0] + argsStr);
		}
		
		if(debugMatch != null)
		{
			// make it simple to just match the subcommand, or subcommand+complete commandline.
			// special seperator for matching multiple subcommand options together.
			String[] debugMatches = debugMatch.split(";");
			
			// match subcommand
			if(args[0].contains(debugMatches[0]))
			{						
				// match subcommand options
				boolean allMatch = true;
				for(int i = 1; i < debugMatches.length; i++)
				{
					if(!argsStr.contains(debugMatches[i]))
					{
						allMatch = false;
					}
				}
				
				if(allMatch)
				{			
					// debug options can be overridden with ADT_AOT_JDEBUGOPT, otherwise a default is used
					String jDebugOpt = System.getenv("ADT_AOT_JDEBUGOPT");
					if(jDebugOpt == null || jDebugOpt.length() == 0)
					{ 
						jDebugOpt = "-Xrunjdwp:transport=dt_socket,address=1044,server=y,suspend=y";
					}
					System.err.println("# Setting Debug options: -Xdebug " + jDebugOpt);
					
					newArgs.add("-Xdebug");
					newArgs.add(jDebugOpt);
				}
			}
		}

		// use legacy merge sort on Java 1.7 and later
		String javaVersion = System.getProperty("java.version");

		if (javaVersion != null) 
		{
			String[] versionParts = javaVersion.split("\\.");		
			try 
			{
				// Versions are read from their first two parts. "1.8.0" gives 1 and 8, so the flag
				// is added. "11.0.2" passes on 11 > 1 alone, without reading the second part.
				if (Integer.parseInt(versionParts[0])>1 || Integer.parseInt(versionParts[1])>=7) 
				{
					newArgs.add("-Djava.util.Arrays.useLegacyMergeSort=true");		
				}
			}
			catch(NumberFormatException ne)
			{			
				System.err.println("Unable to retrieve the java version correctly.");
			}
		}
		if (is64BitJVM && !need32BitFlag)
		{
			// a 64 bit jvm needs a larger max heap
			maxHeap = (long) (maxHeap * maxHeapMultiplier);
		}
		
		// tally up the heap
		if(xss != null)
		{
			newArgs.add("-Xss" + xss);
		}
		// if for some reason calculation of maxHeap is messed up, this is to prevent assert in the JVM
		if(maxHeap < minHeap)
		{
			maxHeap = minHeap;
		}
		if(m_verbose)
		{
			System.out.println("min, max heap = " + minHeap + " , " + maxHeap);
		}
		
		newArgs.addAll(Arrays.asList("-Xms" + minHeap + "m", "-Xmx" + maxHeap + "m", "-cp"));

		try 
		{
			// locate the jar this code runs from
			String jarFile = Utils.getJarFile().getAbsolutePath();
			
			//sanity check
			if(!jarFile.endsWith("jar"))
			{
				String errorText = "Unable to locate ADT.jar";
				System.err.println(errorText);

				throw new IOException(errorText);
			}
			
			newArgs.add(jarFile);
		}
		catch(IOException e)
		{
			System.err.println("Error while reinvoking");
			e.printStackTrace();
			
			throw e;
		}
		
		// convert from String[] to List<String>
		newArgs.addAll(Arrays.asList(args));
		
		try
		{
			Process child = Utils.execSafely(null, newArgs);
	
			// eat & show all output.
			new com.adobe.ucf.Utils.OutputEater(child.getInputStream(), System.out).start();
			new com.adobe.ucf.Utils.OutputEater(child.getErrorStream(), System.err).start();
	
			try
			{
				child.waitFor();
			}
			catch(InterruptedException e)
			{
				System.err.println("Error while reinvoking");
				e.printStackTrace();
				
				Thread.currentThread().interrupt();
				throw new ProcessError("ADT", "interrupted while waiting for ADT", 1);
			}
			
			if(child.exitValue() != 0)
			{
				
				String msg = "failed to invoke ADT with the following args: ";
				for(String s : args)
				{
					msg += s + " ";
				}
		
				throw new ProcessError("ADT", msg, child.exitValue());
			}
		}
		catch(IOException e)
		{
			System.err.println("Error while reinvoking");
			e.printStackTrace();
			
			throw e;
		}
	}
	
	public static boolean assertsEnabled() {
		// i is only incremented when assertions are enabled, because the assert expression is not
		// evaluated otherwise.
		int i = 0;
		assert ++i > 0;
		
		return i > 0;
	}

    public File getExecutable()
    {
        return m_macExe;
    }
    
    /**
     * Reads a single serialized object, the counterpart of writeObject.
     */
    public static Object readObject(File serFile) throws IOException, ClassNotFoundException
	{
		FileInputStream fis = new FileInputStream(serFile);
		ObjectInputStream in = new ObjectInputStream(fis);
		 
		Object retval = in.readObject();
		in.close();
		
		return retval;
	}

	/**
	 * Serializes obj to serFile and returns that file's path. This lets the call be used inline as
	 * a command-line argument.
	 */
	public static String writeObject(Object obj, File serFile) throws IOException
	{
		String retval = serFile.getPath();
		
		FileOutputStream fos = new FileOutputStream(serFile);
		ObjectOutputStream out = new ObjectOutputStream(fos);
		out.writeObject(obj);
		out.close();
		
		return retval;
	}
	
	protected void LogPerfMsg(String msg)
	{	
		if (m_opts.logPerf)
		{
			System.out.println("#PerfLog: " + msg);
		}
	}
	
	protected void LogTiming(String msg)
	{
		if (m_opts.logPerf)
		{
			System.out.println("#PerfLog:Timing: " + msg + " " + System.currentTimeMillis());
		}
	}
	
}
