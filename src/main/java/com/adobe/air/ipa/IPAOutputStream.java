/*
 * Builds an iOS application package as a zip stream in which every non-absolute entry is placed
 * under Payload/<filename>.app/, each parent folder entry is written once, and a repeated in-app
 * path is rejected. Adding the application descriptor generates Info.plist, the resource rules,
 * localized strings, the nib files and, for device builds, the CodeResources link. SWFs are mostly
 * held back from the zip; finalizeSig hands them to an ahead-of-time compiler, adds the stripped
 * SWFs it returns, signs the native executable on device builds and adds it last. The setters fill
 * the fields that createIosBinary and addInfoPlist read, so they must run before those steps. The
 * constructor loads omit patterns from the bundled resource rules, and every later file add checks
 * them to decide whether the file is signed.
 */
package com.adobe.air.ipa;

import com.adobe.air.ADTOutputStream;
import com.adobe.air.ApplicationDescriptor;
import com.adobe.air.InvalidInputException;
import com.adobe.air.Message;
import com.adobe.air.Plist;
import com.adobe.air.SDK;
import com.adobe.air.SDKDamagedException;
import com.adobe.air.Utils;
import com.adobe.air.mobile.DebuggingModes;
import com.adobe.air.validator.DescriptorValidationException;
import com.adobe.argv.Arguments;
import com.adobe.argv.UsageError;
import com.adobe.png.PNGUtils;
import com.adobe.ucf.CodeSigner;
import com.adobe.ucf.UCF;
import com.adobe.ucf.UCFOutputStream;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Scanner;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;

public class IPAOutputStream extends ADTOutputStream {

	/**
	 * Starts as None. The two debugger setters move it to ListenMode or ConnectMode, and calling
	 * both moves it to ConflictMode. ConflictMode stays once reached, and addInfoPlist then
	 * throws.
	 */
	private DebuggingModes.DebugMode mDebugMode = com.adobe.air.mobile.DebuggingModes.DebugMode.None;
	
	public IPAOutputStream() {
		super();
		// The patterns are loaded before any file can be added, because the addFile(record, ...)
		// override checks them on every add.
		loadResourceRulesOmitPatterns();
	}

	// parse rules file specifying which files to omit from the CodeResorces
	// storing it in m_resourceRuleOmitPatterns for later comparison
	private void loadResourceRulesOmitPatterns() {
			
		// key pieces of the rules plist format that we'll need
		final String RULES_KEY = "rules";
		final String OMIT_KEY = "omit";
		
		// Only IOException is caught here. On such a failure the list keeps whatever patterns were
		// compiled before it, possibly none, and those files remain in the signature.
		try {
			InputStream inputStream = getClass().getResourceAsStream(RESOURCE_RULES_PLIST);
			String rulesStr = UCF.stringFromInputStream(inputStream);
			Plist rulesPlist = Plist.newFromString(rulesStr);
			Plist.DictionaryNode rootDict = rulesPlist.getRootDictionary();
			
			// if rules exist in the file check which ones have omit equal true and add them to the omit patterns
			if (rootDict != null && rootDict.getNode(RULES_KEY) instanceof Plist.DictionaryNode)
			{
				// Each key of the rules dictionary is a regular expression for in-app paths, and
				// its value is a dictionary of options.
				Plist.DictionaryNode rulesDict = (Plist.DictionaryNode)rootDict.getNode(RULES_KEY);
				
				// Each kept key is wrapped as .*key.* so that the whole-string matches() in
				// addFile succeeds when the key occurs anywhere in the path. For example, a key
				// \.txt$ becomes .*\.txt$.*, which matches "docs/readme.txt".
				for (String patternStr : rulesDict.keySet()) {
					
					// check that current node is applicable (a dictionary with an omit key)
					if (!(rulesDict.getNode(patternStr) instanceof Plist.DictionaryNode) || 
						!(((Plist.DictionaryNode)rulesDict.getNode(patternStr)).getNode(OMIT_KEY) instanceof Plist.BooleanNode)) {
						// A rule whose value is not a dictionary, or whose omit entry is missing
						// or not a boolean, is ignored.
						continue;
					}
					
					// if omit is not true no need to add it
					Plist.BooleanNode omitNode = (Plist.BooleanNode)((Plist.DictionaryNode)rulesDict.getNode(patternStr)).getNode(OMIT_KEY);
					// A rule with omit set to false is skipped, so only explicit true values
					// exclude files from signing.
					if (!omitNode.equals(new Plist.BooleanNode(true))) {
						continue;
					}
					
					// add the pattern to the list
					m_resourceRuleOmitPatterns.add(Pattern.compile(".*" + patternStr + ".*"));
				}
			}
			
			inputStream.close();	
		} catch (IOException e) {
			// we should not add any files if something went wrong
		}
	}
	
	@Override
	protected CodeSigner getCodeSigner() {
		// processBytes and finalizeSig cast codeSigner to IPASigner, so they depend on this
		// override returning that type.
		return new IPASigner();
	}
	
	/**
	 * Reads extra linker arguments recorded for this application id. Only pairs of "-Xlinker
	 * <value>" are accepted; for example, ["-Xlinker", "-ObjC"] adds "-ObjC" as a linker option.
	 * All values are collected before any is added, so one unsupported token adds none of them and
	 * surfaces as InvalidInputException.
	 */
	private void addExtraLinkerArgsFromResponseFile() throws InvalidInputException {
		// A null result means no response-file entry exists for this id, and nothing is added.
		String[] responseFileArgs = ResponseFileDatabase.getArgumentsForAppId(getApplicationDescriptor().id());
		if (responseFileArgs != null) {
			List<String> extraLinkerOptions = new ArrayList<String>();
			Arguments args = new Arguments(responseFileArgs);
			try {
				while (args.peek()) {
					if (args.acceptEquals("-Xlinker")) {
						extraLinkerOptions.add(args.accept());
					}
					else {
						throw new UsageError("Unsupported option or argument in response file.");
					}
				}
				
				for (String extraLinkerOption : extraLinkerOptions) {
					addLinkerOption(extraLinkerOption);
				}
			} catch (UsageError e) {
				throw new InvalidInputException(e.getMessage());
			}
		}
	}
	
	@Override
	public void addApplicationDescriptor(ApplicationDescriptor descriptor, boolean sign) throws IOException {
		// Runs before the steps below, which all read the descriptor back through
		// getApplicationDescriptor().
		super.addApplicationDescriptor(descriptor, sign);
		addExtraLinkerArgsFromResponseFile();
		addInfoPlist();
		addResourceRulesPlist();
		// Simulator packages get no CodeResources link, matching finalizeSig, which skips all
		// signing for them.
		if (!m_simulator) {
			addCodeResources();
		}
		addMainWindowNib();
		// save out the app descriptor
		addData(descriptor.getBytes(), "META-INF/AIR/application.xml", new Date(), sign, true);

		// The packager must be an IPAPackager; any other type fails this cast with
		// ClassCastException.
		List<String> supportedLanguages = ((IPAPackager) m_packager).getSupportedLanguagesList(getApplicationDescriptor());
		// A localized name is written only when its language matches a supported language
		// case-insensitively. For example, "fr" with name "Mon App" yields
		// fr.lproj/InfoPlist.strings holding a CFBundleName line and a CFBundleDisplayName line,
		// both set to "Mon App".
		for (String lang : getApplicationDescriptor().localizedNames().keySet()) {
			boolean includeName = false;
			ListIterator<String> it = supportedLanguages.listIterator();
			while(it.hasNext()) {
				if (it.next().equalsIgnoreCase(lang)) {
					includeName = true;
					break;
				}
			}
			if (includeName) {
				String name = getApplicationDescriptor().localizedNames().get(lang);
				String entry = "CFBundleName = \"" + name + "\";";
				entry += "\nCFBundleDisplayName = \"" + name + "\";";
				// The folder uses the descriptor's spelling of the language, not the supported
				// list's spelling. A descriptor key "FR" matched against "fr" therefore writes
				// FR.lproj/InfoPlist.strings.
				addData(entry.getBytes("UTF-8"),lang + ".lproj/InfoPlist.strings", new Date(), true, true );
			}
		}
		addLocalizationResources();
	}

	/**
	 * The body is empty, so this stream adds no hash file entry.
	 */
	@Override
	public void addHashFile(String path) throws IOException {
	}

	/**
	 * The body is empty, so this stream adds no mimetype entry.
	 */
	@Override
	public void addMimeTypeFile(String mimeType, boolean addToSignature) throws IOException {
	}


	@Override
	public void addDescriptorFromZipEntry(ZipEntry entry, InputStream data) throws IOException {
		// The descriptor is added first, which generates the whole set of derived files, and is
		// validated afterwards. Validation parameters are fetched from the packager only when none
		// were set before.
		addApplicationDescriptor(new ApplicationDescriptor(data), true);
		if (m_validationParams == null) {
			setValidationParams(m_packager.getValidationParams(m_applicationDescriptor));
		}
		getApplicationDescriptor().validate(m_validationParams);		
	}

	@Override
	public void addIconFromZipEntry(ZipEntry entry, InputStream data,long permissions) throws IOException {
		// the stream *data* needs to support mark() AND reset(). If not, this part of 
		// the code may start to fail.
		getApplicationDescriptor().validateIcon(data, entry.getName(), false);

		// Rewinds to the mark so that addSpecialIcon reads the image from its first byte, not from
		// wherever validation stopped.
		data.reset();
		addSpecialIcon(data, entry.getName());

		// Rewinds again because addSpecialIcon may have consumed the stream while copying it under
		// a fixed name.
		data.reset();
		addFileFromZipEntry(entry, data, permissions);
	}

	@Override
	public void addInitialContentFromZipEntry(ZipEntry entry, InputStream data,long permissions) throws IOException {
		getApplicationDescriptor().validateInitialContent(data, false);
		data.reset();
		// The initial content is written to a temporary file instead of the zip. It serves as the
		// root SWF for the compiler, and close() deletes it as the temporary SWF.
		m_rootSwf = m_tempSwf = File.createTempFile("swf", null, outputDir);
		com.adobe.air.Utils.writeOut(data, m_tempSwf);
	}

	
	/**
	 * Unlike addFile, this never holds back SWFs: every extension file is added, plus an alias
	 * copy when it is a declared icon. The file is opened twice, once for the icon check and once
	 * in super.addFile, and a missing file becomes InvalidInputException.
	 */
	protected void addExtensionFile(File file, String path, boolean addToSignature) throws IOException {
		LogDebugMsg("Adding extension file:" + file.getName() + " path:" + path);

		try {
			try (InputStream in = new FileInputStream(file)) {
				addSpecialIcon(in, path);
			}
			super.addFile(file,path,addToSignature);
		} catch (FileNotFoundException e) {
			throw new InvalidInputException(e.getMessage());
		}		
	} 

	@Override
	public void addFile(File file, String path, boolean addToSignature) throws IOException {
		LogDebugMsg("Adding file:" + file.getName() + " path:" + path);
		// When compiling ahead of time, no SWF is added here. The one whose path equals the
		// initial content is remembered as the root, and the others reach the compiler through the
		// packager's sources in createIosBinary. Under the interpreter, SWFs are added like any
		// other file.
		if (path.endsWith(".swf") && !m_useInterpreter) {
			if (path.equals(getApplicationDescriptor().initialContent())) m_rootSwf = file;
		} else {
			try {
				try (InputStream in = new FileInputStream(file)) {
					addSpecialIcon(in, path);
				}
				super.addFile(file,path,addToSignature);
			} catch (FileNotFoundException e) {
				throw new InvalidInputException(e.getMessage());
			}
			
		}
	}
	
	/**
	 * Copies a declared icon to a fixed root-level name according to the size it was declared for,
	 * and only the first matching branch applies. The check that the path is not already that name
	 * avoids adding a second entry at the same path, which addFile rejects as a conflict. The 512
	 * and 1024 copies are skipped for the ipa-app-store configuration.
	 */
	private void addSpecialIcon(InputStream in, String path) throws IOException {
		//check if this is an iTunes icon
		ApplicationDescriptor appDescriptor = getApplicationDescriptor();
		if( !m_configType.equals("ipa-app-store") && path.equals(appDescriptor.getIcon(512)) && (!path.equals("iTunesArtwork")) ) {
			addFileFromStream("iTunesArtwork", in, DEFAULT_FILE_PERMISSONS, true);
		} else if (path.equals(appDescriptor.getIcon(72)) && (!path.equals("Icon-Large.png"))) {
			addFileFromStream("Icon-Large.png", in, DEFAULT_FILE_PERMISSONS, true);
		} else if (path.equals(appDescriptor.getIcon(57)) && (!path.equals("Icon.png"))) {
			addFileFromStream("Icon.png", in, DEFAULT_FILE_PERMISSONS, true);
		} else if (path.equals(appDescriptor.getIcon(114)) && (!path.equals("Icon@2x.png"))) {
			addFileFromStream("Icon@2x.png", in, DEFAULT_FILE_PERMISSONS, true);
		}else if (path.equals(appDescriptor.getIcon(48)) && (!path.equals("Icon-Small-50.png"))) {
			// The 48 icon stands in for Icon-Small-50.png only when no 50 icon is declared.
			// Otherwise the 50 branch supplies that name, and two copies would conflict.
			if (appDescriptor.getIcon(50) == null || appDescriptor.getIcon(50).length() == 0) {
				addFileFromStream("Icon-Small-50.png", in, DEFAULT_FILE_PERMISSONS, true);
			}
		} else if (path.equals(appDescriptor.getIcon(29)) && (!path.equals("Icon-Small.png"))) {
			addFileFromStream("Icon-Small.png", in, DEFAULT_FILE_PERMISSONS, true);
		} else if (path.equals(appDescriptor.getIcon(144)) && (!path.equals("Icon@2x-Large.png"))) {
			addFileFromStream("Icon@2x-Large.png", in, DEFAULT_FILE_PERMISSONS, true);
		} else if (path.equals(appDescriptor.getIcon(50)) && (!path.equals("Icon-Small-50.png"))) {
			addFileFromStream("Icon-Small-50.png", in, DEFAULT_FILE_PERMISSONS, true);
		}else if (path.equals(appDescriptor.getIcon(58)) && (!path.equals("Icon-Small@2x.png"))) {
			addFileFromStream("Icon-Small@2x.png", in, DEFAULT_FILE_PERMISSONS, true);
		}
		else if (path.equals(appDescriptor.getIcon(100)) && (!path.equals("Icon-Small-50@2x.png"))) {
			addFileFromStream("Icon-Small-50@2x.png", in, DEFAULT_FILE_PERMISSONS, true);
		}else if (path.equals(appDescriptor.getIcon(40)) && (!path.equals("Icon-Small-40.png"))) {
			addFileFromStream("Icon-Small-40.png", in, DEFAULT_FILE_PERMISSONS, true);
		}else if (path.equals(appDescriptor.getIcon(80)) && (!path.equals("Icon-Small-80.png"))) {
			addFileFromStream("Icon-Small-80.png", in, DEFAULT_FILE_PERMISSONS, true);
		}else if (path.equals(appDescriptor.getIcon(76)) && (!path.equals("Icon-Ipad-76.png"))) {
			addFileFromStream("Icon-Ipad-76.png", in, DEFAULT_FILE_PERMISSONS, true);
		}else if (path.equals(appDescriptor.getIcon(152)) && (!path.equals("Icon-Ipad-152.png"))) {
			addFileFromStream("Icon-Ipad-152.png", in, DEFAULT_FILE_PERMISSONS, true);
		}else if (path.equals(appDescriptor.getIcon(120)) && (!path.equals("Icon-Iphone-120.png"))) {
			addFileFromStream("Icon-Iphone-120.png", in, DEFAULT_FILE_PERMISSONS, true);
		}
		else if (path.equals(appDescriptor.getIcon(60)) && (!path.equals("Icon-Iphone-60.png"))) {
			addFileFromStream("Icon-Iphone-60.png", in, DEFAULT_FILE_PERMISSONS, true);
		}
		else if ( !m_configType.equals("ipa-app-store") && path.equals(appDescriptor.getIcon(1024)) && !path.equals("iTunesArtwork@2x")) {
			addFileFromStream("iTunesArtwork@2x", in, DEFAULT_FILE_PERMISSONS, true);
		}

	}
	
	private void createIosBinary(Boolean createShellApp) throws IOException {
		// For ad-hoc and app-store configurations, an optimize level of 0 is raised to 3 in the
		// field itself, so the raised value persists for later calls.
		ApplicationDescriptor appDescriptor = getApplicationDescriptor();

		// Default to full optimization for ad-hoc and app store packages.
		if (m_optimizeLevel==0 && (m_configType.equals("ipa-ad-hoc") || m_configType.equals("ipa-app-store")) )
			m_optimizeLevel = 3;

		// "/base" is chosen only for descriptors whose profiles include mobileDeviceBase but
		// neither mobileDevice nor extendedMobileDevice. For example, {mobileDeviceBase} gives
		// "/base", while {mobileDeviceBase, mobileDevice} gives "". A shell app always uses "".
		String supportedProfile = "";
		if (!createShellApp) {
			Set<String> profiles = appDescriptor.supportedProfiles();
			if (profiles.contains("mobileDeviceBase") && !profiles.contains("mobileDevice") && !profiles.contains("extendedMobileDevice")) {
				supportedProfile = "/base";
			}			
		}
	
		AOTCompilerOptions opt = new AOTCompilerOptions();
		opt.target = m_target;
		opt.namespaceURI = (createShellApp ? null : getApplicationDescriptor().getNamespaceURI());
		opt.filename = (createShellApp ? null : getApplicationDescriptor().filename());
		opt.airIosSdkRoot = getAirIosSDKDir().getAbsolutePath();
		opt.platformSdkRoot = m_platformSDKLocation!=null?m_platformSDKLocation.getAbsolutePath():null;
		opt.outputPath = outputDir.getAbsolutePath();
		opt.optLevel = m_optimizeLevel;				
		opt.inlineLevel = m_inlineLevel;				
		opt.verbosity = m_verbose;				
		opt.compressSWF = m_compressSWF;
		// Debug packages are never stripped, regardless of setNoStrip.
		opt.noStrip = m_noStrip || m_configType.equals("ipa-debug");
		opt.enableSSC = m_enableSSC;		
		opt.moduleSplitLimit = m_moduleSplitLimit;		
		opt.poolSize = m_poolSize;		
		opt.force32Bit = m_force32Bit;		
		opt.dryRun = m_dryRun;				
		opt.interpreter = m_useInterpreter;				
		opt.linkerOptions = m_linkerOptions;				
		opt.extLibDir = m_extLibDir;				
		opt.extensionsMap = m_extensionsMap;
		opt.linkAllFrameworks = m_linkAllFrameworks;
		opt.timeoutSeconds = m_timeoutSeconds;
		// Under the interpreter, the debugger, debug runtime, debug builtins, sampler and extra
		// shell ABCs are all disabled, whatever the setters stored.
		opt.debugger = m_useInterpreter ? false : m_debug;
		opt.debugRuntime = m_useInterpreter ? false : m_debugRuntime;
		opt.debugBuiltins = m_useInterpreter ? false : m_debugBuiltins;
		opt.samplerEnabled = m_useInterpreter ? false : m_samplerEnabled;
		opt.shellAbcs = m_useInterpreter ? null : m_extraABCs;
		opt.stackSize = m_stackSize;
		opt.logPerf = m_logPerf;
		opt.hideAneSymbols = m_hideAneSymbols;
		opt.generateDSYM = m_generateDSYM;
		opt.supportedProfile = supportedProfile;	
		// m_rootSwf comes from addFile or addInitialContentFromZipEntry, so one of them must have
		// run first.
		opt.rootSwf = m_rootSwf;
		opt.rootSwfPath = (createShellApp ? null : appDescriptor.initialContent());
		if (!createShellApp) {
			// Secondary SWFs are compiled ahead of time only when the root SWF's version is at
			// least 19, and never under the interpreter.
			opt.aotSecondarySwfs = !m_useInterpreter && (com.adobe.air.Utils.getSWFVersion(m_rootSwf)>=SWF_VERSION_19);
			// Both maps use case-insensitive keys, so package paths that differ only in letter
			// case share one entry. strippedSWFs starts empty and is read back after compilation
			// through m_strippedSWFs.
			opt.secondarySWFs = new TreeMap<String, File>(String.CASE_INSENSITIVE_ORDER);
			opt.strippedSWFs = new TreeMap<String, File>(String.CASE_INSENSITIVE_ORDER);
			SortedMap<String,File> pkgSources = m_packager.getPackageSources();
			Iterator<String> pkgKeyIter = pkgSources.keySet().iterator();

			while (pkgKeyIter.hasNext()) {
				String pkgKey = pkgKeyIter.next();
				File pkgFile = pkgSources.get(pkgKey);
				LogDebugMsg("File: key=" + pkgKey + " value:" + pkgFile.getName());
				// The comparison is by object identity: the root is left out only when the package
				// sources hold the very File object stored in m_rootSwf.
				if ((pkgKey.endsWith(".swf")) && (pkgFile!=m_rootSwf)){
				    LogDebugMsg("Adding secondary SWF to package");
					opt.secondarySWFs.put(pkgKey, pkgFile);
				}
			}

			// This is a substring test on the entitlements text, so any occurrence of the key
			// enables push notification support.
			opt.includePushNotification = (appDescriptor.iosEntitlements() != null && appDescriptor.iosEntitlements().contains(PUSH_NOTIFICATION_ENTITLEMENT_KEY));
		}
		
		// The interpreter always uses GOAOTCompiler; otherwise HMAOTCompiler is used unless
		// setUseHalfmoonAOT(false) was called.
		AOTCompiler compiler = m_useInterpreter ? new GOAOTCompiler(opt) : 
											  (m_useHMAOT ? new HMAOTCompiler(opt) : new GOAOTCompiler(opt));

		if (m_listener != null) compiler.setListener(m_listener);
		try {
			compiler.generateMachineBinaries();
			
			// Keep a reference to these items for later clean up
			m_executable = compiler.getExecutable();
			// These values are kept so that finalizeSig can package the stripped SWFs and later
			// delete the executable and temporary folder.
			m_strippedSWFs = opt.strippedSWFs;
			m_tempFolder = opt.tempFolder;
		}
		catch (InvalidInputException e) {
			// InvalidInputException, SDKDamagedException and runtime exceptions propagate
			// unchanged.
			throw e;
		}
		catch (SDKDamagedException e) {
			throw e;
		}
		catch (java.lang.RuntimeException e) {
			throw e;
		}
		catch (Exception e) {
			// Any other checked exception is printed and rethrown as an IOException whose message
			// is prefixed with "Error:".
			e.printStackTrace();
			throw new IOException("Error:"+e.getMessage());
		}
	}
	
	/**
	 * When no SDK location was set, it is derived once and stored in the field: the parent of the
	 * SDK lib directory. For example, a lib directory /sdk/lib gives /sdk, and this method returns
	 * /sdk/lib/aot.
	 */
	private File getAirIosSDKDir() throws IOException {
		if (m_SDKLocation == null) {
			m_SDKLocation = com.adobe.air.Utils.getSDKLibDir().getParentFile();
		} 
		return new File(m_SDKLocation, IOS_SDK_FOLDER_NAME);		
	}

	
	/**
	 * Joins the items' string forms with the delimiter between them and none at the ends. For
	 * example, [1, 0, 0] with "." gives "1.0.0"; an empty collection gives "".
	 */
	private String join(Collection<?> items, String delimiter) {
		StringBuilder builder = new StringBuilder();
		Iterator<?> iter = items.iterator();
		while (iter.hasNext()) {
			builder.append(iter.next());
			if (iter.hasNext()) {
				builder.append(delimiter);
			}
		}
		return builder.toString();
	}
	
	// TODO: Move to UTIL class
	private String parsePlistVersion(String versionNumber) {
		List<Integer> numbers = new ArrayList<Integer>();
		String[] versionArray = versionNumber.split("\\.");
		int versionArrayLength = versionArray.length;
		
		if (versionArrayLength > 0) {
			for( int i = 0; i < 3; i++ ) {
				if (i < versionArrayLength) {
					numbers.add(Integer.valueOf(versionArray[i]));
				} else {
					numbers.add(0);
				}
			}
		} else {
			// This branch is reached only when split returns no parts, as for a string made only
			// of dots such as "..", and then "1.1.1" is used.
			numbers = Arrays.asList(1, 1, 1);
		}
		if (numbers.size() > 1 && numbers.get(1) > 99){
			numbers.set(1,  99);
		}
		if (numbers.size() > 2 && numbers.get(2) > 99){
			numbers.set(2,  99);
		}
		return join(numbers, ".");
	}
	

	/**
	 * Returns true when the node is not an array, when any element is not a string node, or when
	 * any string is neither "1" nor "2". For example, ["1","2"] gives false and ["1","3"] gives
	 * true. An empty array gives false.
	 */
	private boolean containsInvalidDeviceFamilyValues(Plist.PlistNode deviceFamilyArray) {
		try {
			Plist.ArrayNode deviceFamilyArrayNode = (Plist.ArrayNode)deviceFamilyArray;
			int nodeCount = deviceFamilyArrayNode.nodeCount();
			
			Plist.StringNode deviceFamily_default = new Plist.StringNode("1");
			Plist.StringNode deviceFamily_iPad = new Plist.StringNode("2");

			for (int index = 0; index < nodeCount; index++) {
				Plist.StringNode deviceFamilyNode = (Plist.StringNode)deviceFamilyArrayNode.getNode(index);
				if (!deviceFamilyNode.equals(deviceFamily_default) && !deviceFamilyNode.equals(deviceFamily_iPad)) {
					return true;
				}
			}
		} catch (ClassCastException e) {
			return true;
		}
		
		return false;
	}
	
	
	/**
	 * Fills a template dictionary from the descriptor and the stream's settings, merges the
	 * descriptor's InfoAdditions, and then enforces device family, capabilities, icon list,
	 * orientations and extensions. The result is added as Info.plist outside the signature, and
	 * processBytes feeds its bytes to the signer's Info.plist digest instead.
	 */
	public void addInfoPlist() throws IOException,DescriptorValidationException {
		ApplicationDescriptor appDescriptor = getApplicationDescriptor();
		IPAInfoPlist plist = IPAInfoPlist.newTemplate();
		Plist.DictionaryNode dict = plist.getRootDictionary();
		
		// CFBundleVersion gets the normalized form, while the short version keeps the descriptor
		// text. For example, "1.2" gives CFBundleVersion "1.2.0" and CFBundleShortVersionString
		// "1.2".
		dict.putString("CFBundleVersion",parsePlistVersion(appDescriptor.versionNumber()));
		dict.putString("CFBundleShortVersionString",appDescriptor.versionNumber());
		dict.putString("CFBundleIdentifier", appDescriptor.id()); 
		dict.putString("CFBundleExecutable", appDescriptor.filename());

		// n.b.- For the 3.1 namespace, the filename is used as display name
		dict.putString("CFBundleName", appDescriptor.name());
		if (appDescriptor.namespaceCompare("http://ns.adobe.com/air/application/3.1") == 0 ) {
			dict.putString("CFBundleDisplayName", appDescriptor.filename());
		} else {
			dict.putString("CFBundleDisplayName", appDescriptor.name());
		}
		// A missing fullscreen setting counts as false.
		dict.putBoolean("UIStatusBarHidden", ((appDescriptor.fullscreen()==null)?false:appDescriptor.fullscreen()) );
		dict.putBoolean("UIViewControllerBasedStatusBarAppearance",false);
		
		String initialAspectRatio = appDescriptor.aspectRatio();
		// A missing aspect ratio is recorded as "any".
		dict.putString("CTAspectRatio", initialAspectRatio==null? ANY : initialAspectRatio);
		if( initialAspectRatio!=null &&
			!initialAspectRatio.equals(ANY)) 
		{
				// Only "landscape" maps to LandscapeRight; any other specific ratio, such as
				// "portrait", maps to Portrait. When auto-orientation is on and no specific ratio
				// is set, no UIInterfaceOrientation key is written.
				String orientation = appDescriptor.aspectRatio().equals(LANDSCAPE) ? ORIENTATION_LANDSCAPE_RIGHT : ORIENTATION_PORTRAIT;
				dict.putString("UIInterfaceOrientation", orientation);
		} else if((appDescriptor.autoOrients() == null || !appDescriptor.autoOrients()) && (initialAspectRatio==null||initialAspectRatio.equals(ANY)))
		{
			//if auto orient is not enabled and no aspect ratio is specified then use default as portrait
			dict.putString("UIInterfaceOrientation", ORIENTATION_PORTRAIT);
		}
		
		
		if(appDescriptor.renderMode() != null)
			dict.putString("renderMode", appDescriptor.renderMode());
		if(appDescriptor.iosRenderModeCPUDevices() != null)
		{
			// Direct render mode cannot be combined with a list of devices forced to CPU
			// rendering, so this raises descriptor error 119.
			if (RENDER_MODE_DIRECT.equals(appDescriptor.renderMode())) {
				throw new DescriptorValidationException(new Message(119, "ERROR", new String[]{RENDER_MODE_DIRECT}));	
			}			
						
			dict.putString("CTForceRenderModeCPUDevices", appDescriptor.iosRenderModeCPUDevices());
		}
		// set initial content display mode
		if (appDescriptor.iosDisplayTagVal() != null)
		{
			dict.putString("CTRequestedDisplayResolution",appDescriptor.iosDisplayTagVal());
		}
		//Set set the display modes for which the app size exceeds devices
		if(appDescriptor.iosDisplayModeExcludedDevicesVal()!=null)
		{
			dict.putString("CTDisplayResolutionExcludedDevices",appDescriptor.iosDisplayModeExcludedDevicesVal());
		}

	
		// set debugging flags
		switch (mDebugMode) {
			// With mode None, no debugger key is written. Listen mode stores the port as a string,
			// connect mode stores the host only when one was given, and conflict mode aborts the
			// whole plist. DebugMode is written below in every case.
			case ListenMode:
				dict.putString("incomingDebugPort", Integer.toString(m_debugPort));
				break;
			case ConnectMode:
				if (m_debugHost != null)
					dict.putString("DebugHost", m_debugHost);
				break;
			case ConflictMode:
				throw new InvalidInputException("-connect and -listen options cannot be used together.");
		}

		dict.putBoolean("DebugMode", m_debug);

		dict.putBoolean("EnablePingback", m_enablePingback);

		// set global soft keyboard behavior
		if (appDescriptor.softKeyboardBehavior() != null) {
			dict.putString("CTSoftKeyboardBehavior", appDescriptor.softKeyboardBehavior());
		}

		dict.putString("CTNamespaceURI", appDescriptor.getNamespaceURI());
		
		dict.putBoolean("CTAutoOrients",	(appDescriptor.autoOrients()==null) ? false : appDescriptor.autoOrients());

		dict.putString("CTInitialWindowTitle", appDescriptor.initialWindowTitle());

		// A remote content URI, when set, replaces the descriptor's initial content as the window
		// content.
		if ( m_remoteContentURI != null ) {
			dict.putString("CTInitialWindowContent", m_remoteContentURI);
		} else {
			dict.putString("CTInitialWindowContent", appDescriptor.initialContent());
		}

		dict.putString("CTMaxSWFMajorVersion", String.valueOf(appDescriptor.maxSWFVersion()));	
		
		Plist.ArrayNode supportedPlatformsArray = dict.putArray("CFBundleSupportedPlatforms");
		supportedPlatformsArray.addString("iPhoneOS");
		
		// merge the descriptor's InfoAdditions before the device family and capability checks
		if(appDescriptor.iosInfoAdditions()!=null)
			dict.addDictionaryFragment(appDescriptor.iosInfoAdditions());
		
		// Because InfoAdditions were merged just above, a UIDeviceFamily supplied there is
		// validated and may hold only "1" or "2". When none is supplied, the default is ["1"].
		if ( dict.getNode(DEVICE_FAMILY) == null) {
			Plist.ArrayNode deviceFamilyArray = dict.putArray(DEVICE_FAMILY);
			deviceFamilyArray.addNode(new Plist.StringNode("1"));
		} else {
			if (containsInvalidDeviceFamilyValues(dict.getNode(DEVICE_FAMILY))) {
				throw new DescriptorValidationException(new Message(105, "ERROR",new String[]{DEVICE_FAMILY}));
			}
		}
		
		// When InfoAdditions supplied a collection, armv7 and opengles-2 are ensured on it through
		// setSupport. When the key is absent or holds a non-collection value, a new array with
		// just those two is put under the key.
		Plist.PlistNode capabilitiesNode = dict.getNode(REQUIRED_DEVICE_CAPABILITIES);
		if(capabilitiesNode != null && capabilitiesNode.isCollection()){
			capabilitiesNode.setSupport(ARMV7);
			capabilitiesNode.setSupport(OPENGLES2);
		} else {
			Plist.ArrayNode capabilitiesArray = dict.putArray(REQUIRED_DEVICE_CAPABILITIES);
			capabilitiesArray.addString(ARMV7);
			capabilitiesArray.addString(OPENGLES2);
		}
		if ( appDescriptor.getIcon(29) != null ||
				appDescriptor.getIcon(40) != null ||
				appDescriptor.getIcon(48) != null ||
				appDescriptor.getIcon(50) != null ||
				appDescriptor.getIcon(57) != null ||
				appDescriptor.getIcon(58) != null ||
				appDescriptor.getIcon(72) != null ||
				appDescriptor.getIcon(76) != null ||
				appDescriptor.getIcon(80) != null ||
				appDescriptor.getIcon(100) != null ||
				appDescriptor.getIcon(114) != null ||
				appDescriptor.getIcon(120) != null ||
				appDescriptor.getIcon(144) != null ||
				appDescriptor.getIcon(152) != null) {
		
			// These names are the root-level copies that addSpecialIcon creates for the matching
			// sizes, listed from the largest size down.
			Plist.ArrayNode iconsArray =  dict.putArray("CFBundleIconFiles");
			if(appDescriptor.getIcon(152)!=null)
				iconsArray.addString("Icon-Ipad-152.png");
			if(appDescriptor.getIcon(144)!=null)
				iconsArray.addString("Icon@2x-Large.png");
			if(appDescriptor.getIcon(120)!=null)
				iconsArray.addString("Icon-Iphone-120.png");
			if (appDescriptor.getIcon(114) != null)
				iconsArray.addString("Icon@2x.png");
			if (appDescriptor.getIcon(100) != null)
				iconsArray.addString("Icon-Small-50@2x.png");
			if(appDescriptor.getIcon(80)!=null)
				iconsArray.addString("Icon-Small-80.png");
			if(appDescriptor.getIcon(76)!=null)
				iconsArray.addString("Icon-Ipad-76.png");
			if (appDescriptor.getIcon(72) != null)
				iconsArray.addString("Icon-Large.png");
		
			if(appDescriptor.getIcon(60)!=null)
				iconsArray.addString("Icon-Iphone-60.png");
			if (appDescriptor.getIcon(58) != null)
				iconsArray.addString("Icon-Small@2x.png");
			if (appDescriptor.getIcon(57) != null)
				iconsArray.addString("Icon.png");
			if (appDescriptor.getIcon(50) != null)
				iconsArray.addString("Icon-Small-50.png");
			// using a placeholder if not explicitly set
			if ( appDescriptor.getIcon(48) != null){
				iconsArray.addString("Icon-Small-50.png");
			}
			if(appDescriptor.getIcon(40)!=null)
				iconsArray.addString("Icon-Small-40.png");
			if (appDescriptor.getIcon(29) != null)
				iconsArray.addString("Icon-Small.png");
		
		}
		// Examples: auto-orientation on with no ratio, or ratio "any", lists all four
		// orientations; ratio "portrait" lists Portrait and PortraitUpsideDown; ratio "landscape"
		// lists LandscapeRight and LandscapeLeft. Auto-orientation off with no specific ratio
		// lists only Portrait.
		Plist.ArrayNode orientationsArray = dict.putArray("UISupportedInterfaceOrientations");
		if( (appDescriptor.autoOrients() != null && appDescriptor.autoOrients()) ||
			(initialAspectRatio != null && !initialAspectRatio.equals(ANY))
			)
		{
			if(initialAspectRatio==null || initialAspectRatio.equals(PORTRAIT) ||
				initialAspectRatio.equals(ANY))
			{
				orientationsArray.addString("UIInterfaceOrientationPortrait");
				orientationsArray.addString("UIInterfaceOrientationPortraitUpsideDown");
			}
			if(initialAspectRatio==null || initialAspectRatio.equals(LANDSCAPE) ||
				 initialAspectRatio.equals(ANY))
			{
				orientationsArray.addString("UIInterfaceOrientationLandscapeRight");
				orientationsArray.addString("UIInterfaceOrientationLandscapeLeft");
			}
			
		}else{
			orientationsArray.addString("UIInterfaceOrientationPortrait");
		}
		
		// The Extensions array is written only when the descriptor returns a set, even an empty
		// one, and it holds each required extension id.
		Set<String> extensions = appDescriptor.getRequiredExtensions();
		if ( extensions != null){
			Plist.ArrayNode extensionsArray = dict.putArray("Extensions");
			for(String extensionid : extensions )
				extensionsArray.addString(extensionid); 
		}
		
		//Adding tag to let sdk know that runtime was built with this version of sdk
		dict.putString("CTAirSdkVersion",com.adobe.air.SDK.getVersion());
		
		//Add the option to indicate if the package has symbols stripped for ANEs
		dict.putBoolean("CTHideAneSymbols", m_hideAneSymbols);
		
		//Add the flag to indicate if push notification is enabled in this project
		boolean pushNotificationEnabled = ((appDescriptor.iosEntitlements() != null) && appDescriptor.iosEntitlements().contains(PUSH_NOTIFICATION_ENTITLEMENT_KEY));
		dict.putBoolean("CTPushNotificationEnabled", pushNotificationEnabled);
		
		// Added outside the signature; on device builds processBytes routes its bytes into the
		// Info.plist digest by path.
		addData(plist.getXMLString().getBytes("UTF-8"), "Info.plist", new Date(), false, true);
	}
	
	/**
	 * Add the main window nib file.
	 */
	public void addMainWindowNib() throws IOException, SDKDamagedException {
		// Both nib files must exist in the SDK's lib folder. A missing one raises
		// SDKDamagedException naming that file, so a missing iPad nib stops packaging after the
		// iPhone nib has already been added.
		File nibFile = new File(getAirIosSDKDir(),"lib" + File.separator + MAIN_WINDOW_NIB);
		if ( !nibFile.exists()) throw new SDKDamagedException(MAIN_WINDOW_NIB);
		addFile(nibFile, MAIN_WINDOW_NIB, true, DEFAULT_FILE_PERMISSONS);
		
		
		File nibiPadFile = new File(getAirIosSDKDir(),"lib" + File.separator + MAIN_WINDOW_IPAD_NIB);
		if ( !nibiPadFile.exists()) throw new SDKDamagedException(MAIN_WINDOW_IPAD_NIB);
		addFile(nibiPadFile, MAIN_WINDOW_IPAD_NIB, true, DEFAULT_FILE_PERMISSONS);
	}

	public void addResourceRulesPlist() throws IOException {
		// Added without signature, so the rules file itself is not listed in the signed resources.
		addFileFromResource(RESOURCE_RULES_PLIST,false);
	}

	private void addFileFromResource(String name, boolean addToSignature ) throws IOException {
		// Looks the name up relative to this class's package first, then from the classpath root.
		InputStream in = getClass().getResourceAsStream(name);
		if (in == null) in = getClass().getResourceAsStream("/" + name);
		addFileFromStream(name, in, DEFAULT_FILE_PERMISSONS, addToSignature);
	}

	public void addCodeResources () throws IOException {
		// The entry's content is the text of the signature path, stored with symlink permissions,
		// so it acts as a link to the signature file.
		addFileFromStream(CODE_RESOURCES_LINK, new ByteArrayInputStream(SIGNATURES_PATH.getBytes()), SYMLINK_FILE_PERMISSIONS, false);
	}

	private void addLocalizationResources() throws IOException {
		// Each supported language gets its bundled localizable strings resource under
		// <lang>.lproj, added to the signature.
		List<String> supportedLanguages = ((IPAPackager) m_packager).getSupportedLanguagesList(getApplicationDescriptor());
		for(int index=0;index<supportedLanguages.size(); index++){
			String localizationPath = supportedLanguages.get(index) + ".lproj/com.adobe.air.localizable.strings";
			addFileFromResource(localizationPath, true);
		}
	}
	
	@Override
	protected String getSignaturesPath() {
		return SIGNATURES_PATH;
	}

	@Override
	protected void addFile(UCFOutputStream.FileRecord record, InputStream data,
			boolean addToSignature, boolean compress) throws IOException,
			InvalidInputException {
		String path = record.path;
		// Duplicates are detected by the in-app path before the zip path is built, so the same
		// path is rejected no matter which add method supplied it.
		if (filesInIpa.contains(path)) {
			throw new InvalidInputException("Conflict in file name : " + path);
		}

		// add parent folders
		String[] pathParts = getZipPath(record).split("/");
		// Example: a non-absolute "assets/img/a.png" in app "MyApp" has the zip path
		// Payload/MyApp.app/assets/img/a.png. That path yields folder entries "Payload/",
		// "Payload/MyApp.app/", "Payload/MyApp.app/assets/" and "Payload/MyApp.app/assets/img/".
		// The last part, the file itself, is excluded, and each folder is added only once per
		// stream.
		String currentFolder = "";
		for(int i = 0; i < pathParts.length - 1; i++) {
		    currentFolder += pathParts[i] + "/";
		    if (!m_addedFolders.contains(currentFolder) ) {
		        // folders are "permanent"
		        UCFOutputStream.FileRecord parentRecord = new UCFOutputStream.FileRecord(record);
		        // The copy is marked absolute so getZipPath returns the folder path unchanged. It
		        // goes straight to super.addFile, which skips the conflict check here, adds no
		        // signature entry and applies no compression, and it is written before the file so
		        // each folder entry precedes its contents.
		        parentRecord.path = currentFolder;
		        parentRecord.permissions = FOLDER_FILE_PERMISSIONS;
		        parentRecord.absolute = true;
		        super.addFile(parentRecord, new EmptyInputStream(), false, false);
		        m_addedFolders.add(currentFolder);
		    }
		}
		
		// add a 1 pixel transparent border to the 50 pixel iPad icon
		
		if (record.path.equals("Icon-Small-50.png")) {
			data = PNGUtils.addTransparentBorder(data, 1);
		}
		
		// Add metadata to image, to indicate that it was created by an Adobe AIR generator
		String[] iconPaths = {"Icon.png", "Icon@2x.png", "Icon-Small.png", "Icon-Small@2x.png", "Icon-Large.png",
							  "Icon@2x-Large.png", "Icon-Small-50.png", "Icon-Small-50@2x.png", "Icon-Small@2x.png",
							  "Icon-Small-40.png", "Icon-Small-80.png", "Icon-Ipad-76.png",
							  "Icon-Ipad-152.png", "Icon-Iphone-60.png", "Icon-Iphone-120.png",
							  "iTunesArtwork", "iTunesArtwork@2x"};		
		// Only these exact root-level names get the metadata chunk carrying the SDK version and
		// the descriptor bytes. Icon-Small-50.png gets its border first, then the metadata.
		if (Arrays.asList(iconPaths).contains(record.path)) {
			data = PNGUtils.updatePNGMetadata(data, "Software", "Adobe AIR for iOS ", com.adobe.air.SDK.getVersion(), "XML:com.adobe.air", getApplicationDescriptor().getBytes());
		}
				
		// only sign those files that are not omitted by the ResourceRules.plist
		for (Pattern pattern : m_resourceRuleOmitPatterns) {
			// Patterns are matched against the in-app path, not the zip path, and the first match
			// removes the file from the signature.
			if (pattern.matcher(path).matches()) {
				addToSignature = false;
				break;
			}
		}
		
		super.addFile(record, data, addToSignature, compress);
		// The path is recorded only after super.addFile returns, so a failed add leaves it
		// unrecorded.
		filesInIpa.add(path);
	}
	
	// handle paths for IPAs
	@Override
	protected String getZipPath(UCFOutputStream.FileRecord record)
	{
		// Example: filename "MyApp" and path "Icon.png" give "Payload/MyApp.app/Icon.png", while
		// absolute records such as folder entries keep their path.
		if (record.absolute) return record.path;
        return "Payload/" + getApplicationDescriptor().filename() + ".app/" + record.path;
	}	
	
	@Override
	protected void processBytes(String path, byte[] bytes, int numBytes) {
		// On device builds, the bytes of Info.plist and of the signature file go to the signer's
		// dedicated digests. Both are added with addToSignature false.
		if (!m_simulator) {
			if (path.equals(INFO_PLIST)) {
				((IPASigner) codeSigner).updateInfoPlistDigest(bytes, numBytes);
			} else if (path.equals(SIGNATURES_PATH)) {
				((IPASigner) codeSigner).updateCodeResourcesDigest(bytes, numBytes);
			}
		}
	}
	
	/**
	 * The order matters. The profile and entitlements are set up first, the compiler then runs,
	 * and stripped SWFs are added before super.finalizeSig so that they are included in the
	 * signature. The executable is signed after that and added last, outside the resource
	 * signature. The cleanup below runs whether or not any step fails.
	 */
	@Override
	public void finalizeSig() throws IOException, GeneralSecurityException, InvalidInputException {
		try {
			if (!m_simulator){
				// check if the provisioning file was set.
				if (m_mobileProvisionProfile==null)  {
					throw new InvalidInputException("Mobile provisioning profile not specified.");
				} else {
					// The provisioning profile is packaged under the fixed embedded name and is
					// signed like any other file.
					addFile(m_mobileProvisionProfile,EMBEDDED_PROVISIONING_PROFILE, true);
				}
			    	    
				EntitlementsPlist plist = createNewEntitlementPlist();
				((IPASigner) codeSigner).setEntitlementsPlist(plist);
				((IPASigner) codeSigner).setAppIdentifier(getApplicationDescriptor().id());
			}			

			// Compile the bytecode into machine code
			createIosBinary(false);

			// add the stripped swfs (if any)
			if(m_strippedSWFs != null) {
				// From SWF version 20 onward, and only without the interpreter, stripped SWFs
				// listed as external in the descriptor are copied to a local folder instead of the
				// package.
				boolean packageStrippedSwfsSeparately = !m_useInterpreter &&  (com.adobe.air.Utils.getSWFVersion(m_rootSwf)>=SWF_VERSION_20);
				Iterator<String> swfKeyIter = m_strippedSWFs.keySet().iterator();
				while (swfKeyIter.hasNext()) {
					String swfFileKey = swfKeyIter.next();
					File strippedSwfFile = m_strippedSWFs.get(swfFileKey);
					LogDebugMsg("Stripped swf: key=" + swfFileKey + " value:" + strippedSwfFile.getName());
					// A stripped SWF whose file does not exist is skipped without error.
					if(strippedSwfFile.exists()) {
					    // package stripped swfs for external SWFs separately if swfVersion >= 20
						if (packageStrippedSwfsSeparately && getApplicationDescriptor().externalSwfs() != null && getApplicationDescriptor().externalSwfs().contains(swfFileKey)) {
						    copyExternalSwfToFolder(strippedSwfFile, swfFileKey);
						} else {
						    LogDebugMsg("Adding stripped swf " + strippedSwfFile.getName() +" to package");
							addFile(strippedSwfFile, swfFileKey, true, DEFAULT_FILE_PERMISSONS);
					    }
					}
				}
			}

			if (!m_simulator){
				// process all files added so far to perform final signature calculations
				super.finalizeSig();
				// prepare to sign the machine code
				((IPASigner) codeSigner).prepareToSign();
				// point the signer at the machine code file
				((IPASigner) codeSigner).setMachoFile(m_executable);
				// sign the machine code
				((IPASigner) codeSigner).signMacho();
			}

			// add the machine code binary
			addFile(m_executable,getApplicationDescriptor().filename(), false, EXECUTABLE_FILE_PERMISSIONS );
		}
		finally {
			// Delete the machine code binary
			if (m_executable != null) 
			{
				// Deleted even when packaging fails. The field is then cleared so a later call
				// does not act on it again.
				m_executable.delete();
				m_executable = null;
			}
			
			// clean up temp folder if not in verbose mode
			if (getVerbose() == 0 && m_tempFolder != null && m_tempFolder.exists())
			{
				// The compiler's temporary folder is kept whenever verbosity is nonzero.
				Utils.deleteAll(m_tempFolder);
			}
		}
	}

	/*
	 * copy the eligible external SWFs to externalStrippedSwfs folder within the applications working directory.
	 */
	private void copyExternalSwfToFolder(File strippedSwf, String strippedSwfDestString) throws IOException {
		// The destination is relative to the current working directory. For example,
		// "levels/l1.swf" creates externalStrippedSwfs/levels and copies the file to
		// externalStrippedSwfs/levels/l1.swf, while a key with no folder goes directly under
		// externalStrippedSwfs.
		File destPath = new File(strippedSwfDestString);
		String strippedSwfsFolderName = "externalStrippedSwfs";
		File destDir = null;
		String destDirString = destPath.getParent();
		if(destDirString != null) {
			destDir = new File(strippedSwfsFolderName + File.separator + destDirString);
		} else {
			destDir = new File(strippedSwfsFolderName);
		}
		
		if(!destDir.exists()) {
			destDir.mkdirs();
		}
		File destFile = new File(strippedSwfsFolderName + File.separator + strippedSwfDestString);
		Utils.copyTo(strippedSwf, destFile);
		LogDebugMsg("Stripped swf copied as " + destFile.toString());
	}

	private EntitlementsPlist createNewEntitlementPlist() throws InvalidInputException {
		ApplicationDescriptor appDescriptor = getApplicationDescriptor();
		
		// The prefix comes from the provisioning profile when one is set; otherwise it is an empty
		// string.
		String applicationIdentifierPrefix = (m_mobileProvisionProfile != null ) ? getAppIdentifierPrefix(m_mobileProvisionProfile) : "";
		EntitlementsPlist plist = EntitlementsPlist.newTemplate(applicationIdentifierPrefix, appDescriptor.id());
		Plist.DictionaryNode dict = plist.getRootDictionary();

		if(appDescriptor.iosEntitlements() != null) {
			try
			{
				// The descriptor's entitlements fragment is merged over the template, and a
				// malformed fragment is reported as InvalidInputException.
				dict.addDictionaryFragment(appDescriptor.iosEntitlements());
			}
			catch(IOException e)
			{
				throw new InvalidInputException( "Invalid entitlements fragment: " + e.getMessage());
			}
		}

		return plist;
	}

	/**
	 * Scans whitespace-separated tokens for the exact key token, then requires "<array>", then
	 * splits the next token on angle brackets and takes the third piece. For example,
	 * "<string>PREFIX</string>" splits into "", "string", "PREFIX", "/string", giving "PREFIX". A
	 * key or array token broken by spaces is not recognized.
	 */
	private String getAppIdentifierPrefix(File mobileProvisioningProfile) throws InvalidInputException {
		try (Scanner scanner = new Scanner(new BufferedReader(new FileReader(mobileProvisioningProfile)))) {
			// The provisioning profile is read as a token stream rather than parsed as XML, so no DTD is loaded.
			// This might be more fragile to changes in the file structure

			// first part of the proivisioning profile
			// <key>ApplicationIdentifierPrefix</key>
			// <array>
			//		<string>...</string>
			// </array>

			while (true) {
				if (!scanner.hasNext()) throw new InvalidInputException("Malformed provisioning profile: ApplicationIdentifierPrefix not found.");
				if (scanner.next().equals("<key>ApplicationIdentifierPrefix</key>")) break;
			} 

			if (!scanner.next().equals("<array>")) throw new InvalidInputException("Malformed provisioning profile: unexpected token after ApplicationIdentifierPrefix.");

			return scanner.next().split("<|>")[2];
		}
		catch (IOException ie) {
			// The catch handles failure to open the file, such as a missing profile, since Scanner
			// does not rethrow read errors itself.
			throw new InvalidInputException("Unable to open mobile provisioning profile.");
		}
	}

	@Override
	public void close() throws IOException {
		// The temporary root SWF from a zip-based build is deleted before the underlying stream
		// closes.
		if (m_tempSwf!=null) m_tempSwf.delete();
		super.close();
	}
	
	/**
	 * A value of 0 means unset: createIosBinary raises it to 3 for ad-hoc and app-store packages.
	 */
	public void setOptimizeLevel(int optLevel) {
		m_optimizeLevel = optLevel;
	}
	
	public void setInlineLevel(int inlineLevel) {
		m_inlineLevel = inlineLevel;
	}
	
	@Override
	protected long determineFilePermissions(File file) {
		return DEFAULT_FILE_PERMISSONS;
	}
	
	/**
	 * Besides the compiler's verbosity, a nonzero value keeps the temporary folder after
	 * finalizeSig.
	 */
	public void setVerbose(int verbosity) {
		m_verbose = verbosity;
	}
	
	public int getVerbose() {
		return m_verbose;
	}

        public void setCompressSWF(boolean compressSWFFlag) {
                m_compressSWF = compressSWFFlag;
        }

        public boolean getCompressSWF() {
		return m_compressSWF;
	}

	public void setDebug(boolean debugFlag) {
		m_debug = debugFlag;
	}

	public void setNoStrip(boolean noStrip) {
		m_noStrip = noStrip;
	}

	public void setEnableSSC(boolean enableSSC) {
		m_enableSSC = enableSSC;
	}

	public void setModuleSplitLimit(int splitLimit) {
		m_moduleSplitLimit = splitLimit;
	}

	public void setPoolSize(int poolSize) {
		m_poolSize = poolSize;
	}

	public void setForce32Bit(boolean force32Bit) {
		m_force32Bit = force32Bit;
	}

	public void setStackSize(String stackSize) {
		m_stackSize = stackSize;
	}

	public void setLogAOTPerf(boolean logPerf) {
		m_logPerf = logPerf;
	}
	
	public void setHideAneSymbols(boolean hide) {
		m_hideAneSymbols = hide;
	}
	
	public void setGenerateDSYM(boolean genDSYM) {
		m_generateDSYM = genDSYM;
	}
	
	public void setDebugRuntime(boolean debugRuntimeFlag) {
		m_debugRuntime = debugRuntimeFlag;
	}

	public void setDebugBuiltins(boolean debugBuiltinsFlag) {
		m_debugBuiltins= debugBuiltinsFlag;
	}
	
	public void setSamplerEnabled(boolean samplerEnabledFlag) {
		m_samplerEnabled = samplerEnabledFlag;
	}

	/**
	 * The host is stored even when the call fails. Calling this after
	 * setForIncomingDebuggerConnection, in either order, leaves the mode at ConflictMode, which
	 * then also makes addInfoPlist throw.
	 */
	public void setForOutgoingDebuggingConnection(String debugHost, int debugPort) throws IOException {
		m_debugHost = debugHost;

		if ((mDebugMode == com.adobe.air.mobile.DebuggingModes.DebugMode.ListenMode) || (mDebugMode == com.adobe.air.mobile.DebuggingModes.DebugMode.ConflictMode))
		{
			mDebugMode = com.adobe.air.mobile.DebuggingModes.DebugMode.ConflictMode;
			throw new IOException("setForIncomingDebuggerConnection and setForOutgoingDebuggingConnection are mutually exclusive.");
		}			

		mDebugMode = com.adobe.air.mobile.DebuggingModes.DebugMode.ConnectMode;
	}

	/**
	 * The port is stored even when the call fails. A prior outgoing setting leads to ConflictMode
	 * and an IOException.
	 */
	public void setForIncomingDebuggerConnection(int portToListenOn) throws IOException {
		m_debugPort = portToListenOn;

		if ((mDebugMode == com.adobe.air.mobile.DebuggingModes.DebugMode.ConnectMode) || (mDebugMode == com.adobe.air.mobile.DebuggingModes.DebugMode.ConflictMode))
		{
			mDebugMode = com.adobe.air.mobile.DebuggingModes.DebugMode.ConflictMode;
			throw new IOException("setForIncomingDebuggerConnection and setForOutgoingDebuggingConnection are mutually exclusive.");
		}			

		mDebugMode = com.adobe.air.mobile.DebuggingModes.DebugMode.ListenMode;
	}
	
	public void setUseInterpreter(boolean interpreterFlag) {
		m_useInterpreter = interpreterFlag;
	}	

	public boolean getUseInterpreter() {
		return m_useInterpreter;
	}	

	/**
	 * Defaults to true. It has no effect under the interpreter, which always uses GOAOTCompiler.
	 */
	public void setUseHalfmoonAOT(boolean hmaotFlag) {
		m_useHMAOT = hmaotFlag;
	}
	
	/**
	 * Required for device builds: finalizeSig throws without it and reads the identifier prefix
	 * from it.
	 */
	public void setMobileProvisioningProfile(File mobileProvisionProfile) {
		m_mobileProvisionProfile = mobileProvisionProfile;
	}
	
	/**
	 * Simulator packages skip the CodeResources link, the provisioning profile, entitlements and
	 * all signing.
	 */
	public void setSimulatorFlag(boolean simulatorFlag) {
		m_simulator = simulatorFlag;
	}

	public void setDryRun(boolean dryRun) {
		m_dryRun = dryRun;
	}
	
	public void setTarget(String target) {
		m_target = target;
	}
	
	/**
	 * When left null, getAirIosSDKDir derives the location from the SDK lib directory.
	 */
	public void setSDKLocation(File sdkDir) {
		m_SDKLocation = sdkDir;	
	}

	public void setPlatformSDKLocation(File sdkDir) {
		m_platformSDKLocation = sdkDir;	
	}

	public void setTimeout(int timeoutSeconds) {
		m_timeoutSeconds = timeoutSeconds;
	}

	/**
	 * Each path is wrapped as a File and passed to the compiler as shell ABCs, except under the
	 * interpreter.
	 */
	public void addExtraABC(String abc) {
		m_extraABCs.add(new File(abc));
	}

	/**
	 * The same list also receives -Xlinker values from the response file when the descriptor is
	 * added.
	 */
	public void addLinkerOption(String linkoption) {
		m_linkerOptions.add(linkoption);
	}
	
	public void compileShellApp() throws IOException {
		// Compiles a shell binary without descriptor data: no namespace, filename, root path or
		// secondary SWFs.
		createIosBinary(true);
	}

	// Add  remote contents URL 
	public void setRemoteContentURI(String remoteContent) {
		// When set, this replaces the descriptor's initial content in Info.plist's
		// CTInitialWindowContent.
		m_remoteContentURI = remoteContent;
	}	
	
	// Select the package configuration
	public void setPackageConfiguration(String configType) {
		// The assert is checked only when assertions are enabled; otherwise any string is stored.
		// For example, "ipa-debug-interpreter-simulator" turns on both debug and simulator, and
		// only "ipa-app-store" enables pingback. These flags are only ever set to true here, never
		// cleared.
		assert(
				configType.equals("ipa-test") || 
				configType.equals("ipa-debug") || 
				configType.equals("ipa-app-store") || 
				configType.equals("ipa-ad-hoc")	||
				configType.equals("ipa-test-interpreter") || 
				configType.equals("ipa-debug-interpreter")	 || 
				configType.equals("ipa-test-interpreter-simulator") || 
				configType.equals("ipa-debug-interpreter-simulator")
				);
		
		// enable debug if debug interpreter package or debug package is selected 
		if ( configType.equals("ipa-debug") || configType.equals("ipa-debug-interpreter") || configType.equals("ipa-debug-interpreter-simulator")) {
			m_debug = true;
		} 
				
		if (configType.equals("ipa-test-interpreter-simulator") || configType.equals("ipa-debug-interpreter-simulator")) {
			m_simulator = true;
		}
		
		if (configType.equals("ipa-app-store")) {
			m_enablePingback = true;
		}
		
		m_configType = configType;
	}	
	
	public void addExtensionData(ExtensionData data) {
		// Keyed by extension id. A later entry with the same id replaces the earlier one but keeps
		// its original insertion position.
		m_extensionsMap.put(data.id, data);
	}

	public ExtensionData getExtensionData(String extension) {
		return m_extensionsMap.get(extension);
	}
	
	public void setLinkAllFrameworks(boolean value) {
		m_linkAllFrameworks = value;
	}
	
	/**
	 * The body is empty, yet callers still build their message strings before calling it.
	 */
	private void LogDebugMsg(String msg) {
	}
	
	/**
	 * Defaults to the app-store configuration, which affects optimization level, pingback only via
	 * the setter, and the skipped 512 and 1024 icon copies.
	 */
	private  String m_configType = "ipa-app-store";
	private File m_mobileProvisionProfile = null;
	private boolean m_compressSWF = false;
	private int m_verbose = 0;
	private boolean m_debug = false;
	private boolean m_debugRuntime = false;
	private boolean m_debugBuiltins= false;
	private boolean m_samplerEnabled= false;
	private boolean m_useInterpreter = false;
	private boolean m_dryRun = false;
	private boolean m_noStrip = false;
	private boolean m_enableSSC = false;
	private int m_moduleSplitLimit = 0;
	private int m_poolSize = 0;
	private boolean m_force32Bit = false;
	private boolean m_logPerf = false;
	private boolean m_hideAneSymbols = false;
	private boolean m_generateDSYM = false;
	private String m_target = "arm-air";
	private String m_stackSize = "1500K";
	private File m_SDKLocation = null;
	private File m_platformSDKLocation = null;
	/**
	 * 0 means unset; see createIosBinary.
	 */
	private int m_optimizeLevel = 0;
	private int m_inlineLevel = 0;
	private int m_timeoutSeconds = 0;
	private String m_remoteContentURI = null;
	private ArrayList<String> m_linkerOptions = new ArrayList<String>();
	private ArrayList<File> m_extraABCs = new ArrayList<File>();
	/**
	 * Zip paths of folder entries already written, each ending with "/".
	 */
	private Set<String> m_addedFolders = new HashSet<String>(); 
	/**
	 * In-app paths already added, used to reject duplicates.
	 */
	private HashSet<String> filesInIpa = new HashSet<String>();	
	/**
	 * Set by addFile or addInitialContentFromZipEntry; the compiler uses it as the main SWF.
	 */
	private File m_rootSwf = null;
	private File m_tempSwf = null;
	private String m_debugHost = null;
	/**
	 * Stays -1 until setForIncomingDebuggerConnection is called.
	 */
	private int m_debugPort = -1;
	private String m_extLibDir = null;
	private boolean m_linkAllFrameworks = false;
	private LinkedHashMap<String, ExtensionData> m_extensionsMap = new LinkedHashMap<String, ExtensionData>();
	/**
	 * Compiled from the resource rules in the constructor; a matching in-app path is left out of
	 * the signature.
	 */
	private ArrayList<Pattern> m_resourceRuleOmitPatterns = new ArrayList<Pattern>();
	private boolean m_simulator = false;
	private boolean m_enablePingback = false;
	/**
	 * Set by createIosBinary and deleted by finalizeSig's cleanup.
	 */
	private File m_executable = null;
	/**
	 * Case-insensitive map from package path to stripped SWF file, filled from the compiler
	 * options.
	 */
	private SortedMap<String, File> m_strippedSWFs = null;
	private File m_tempFolder = null;
	private boolean m_useHMAOT = true;
	
	protected final static String CODE_RESOURCES_LINK = "CodeResources";
	protected final static String MAIN_WINDOW_NIB = "MainWindow.nib";
	protected final static String MAIN_WINDOW_IPAD_NIB = "MainWindow-iPad.nib";
	protected final static String RESOURCE_RULES_PLIST = "ResourceRules.plist";
	protected final static String EMBEDDED_PROVISIONING_PROFILE = "embedded.mobileprovision";
	protected final static String INFO_PLIST = "Info.plist";
	/**
	 * Both processBytes and the CodeResources link rely on this exact path.
	 */
	protected final static String SIGNATURES_PATH = "_CodeSignature/CodeResources";
	/**
	 * Relative to the SDK root resolved by getAirIosSDKDir.
	 */
	protected final static String IOS_SDK_FOLDER_NAME = "lib/aot";
	protected final static String APP_CONTENT_PATH = "appContent/";

	
	public final static String ANY = "any";
	public final static String PORTRAIT = "portrait";
	public final static String LANDSCAPE = "landscape";
	public final static String ORIENTATION_PORTRAIT = "UIInterfaceOrientationPortrait";
	public final static String ORIENTATION_PORTRAIT_UPSIDE_DOWN = "UIInterfaceOrientationPortraitUpsideDown";
	public final static String ORIENTATION_LANDSCAPE_LEFT = "UIInterfaceOrientationLandscapeLeft";
	public final static String ORIENTATION_LANDSCAPE_RIGHT = "UIInterfaceOrientationLandscapeRight";
	public final static String DEVICE_FAMILY = "UIDeviceFamily";
	public final static String REQUIRED_DEVICE_CAPABILITIES = "UIRequiredDeviceCapabilities";
	public final static String ARMV7 = "armv7";
	public final static String OPENGLES2 = "opengles-2";
	public final static String RENDER_MODE_DIRECT = "direct";

	/**
	 * Root SWF version thresholds: from 19, secondary SWFs are compiled ahead of time; from 20,
	 * external stripped SWFs are kept out of the package.
	 */
	protected final static int SWF_VERSION_19 = 19;
	protected final static int SWF_VERSION_20 = 20;
	
	/**
	 * Matched as a substring of the descriptor's entitlements text.
	 */
	private final static String PUSH_NOTIFICATION_ENTITLEMENT_KEY = "aps-environment";
	
	/**
	 * Returns end of stream on the first read, giving zero-length folder entries.
	 */
	private class EmptyInputStream extends InputStream {
		@Override
		public int read() throws IOException { return -1; }
	}
}
