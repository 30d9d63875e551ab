package com.adobe.air;

import com.adobe.air.validator.DescriptorValidationException;
import com.adobe.ucf.UCF;
import com.adobe.ucf.UCFOutputStream;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Base for package writers: copies and checks entries from existing AIR and ANE archives, and
 * rejects package paths that are reserved for files added implicitly.
 */
public abstract class ADTOutputStream extends UCFOutputStream
{
	protected static final String ICON_PNG = "Icon.png";  
	protected static final String ICON_2X_PNG = "Icon@2x.png";
	protected static final String ICON_SMALL_PNG = "Icon-Small.png";
	protected static final String ICON_SMALL_48 = "Icon-Small-50.png";
	protected static final String ICON_SMALL_50 = "Icon-Small-50.png";
	protected static final String ICON_SMALL_50_2X = "Icon-Small-50@2x.png";
	protected static final String ICON_SMALL_2X = "Icon-Small@2x.png";
	protected static final String ICON_LARGE_PNG = "Icon-Large.png";
	protected static final String ICON_2X_LARGE_PNG = "Icon@2x-Large.png";
	protected static final String ITUNES_ARTWORK = "iTunesArtwork";
	protected static final String ITUNES_ARTWORK_2X = "iTunesArtwork@2x";
	protected static final String ICON_SMALL_40 = "Icon-Small-40.png";
	protected static final String ICON_IPHONE_60 = "Icon-Iphone-60.png";
	protected static final String ICON_SMALL_40_2X = "Icon-Small-80.png";
	
	protected static final String ICON_IPAD_76 = "Icon-Ipad-76.png";
	protected static final String ICON_IPAD_76_2X = "Icon-Ipad-152.png";
	protected static final String ICON_IPHONE_120 = "Icon-Iphone-120.png";
	
	/** Input stream over a zip entry whose reset() reopens the entry from the start */
	private class ZipEntryInputStream extends InputStream
	{
		public ZipEntryInputStream(ZipFile zip, ZipEntry entry) throws IOException
		{
			_zip = zip;
			_entry = entry;

			_in = zip.getInputStream(entry);
		}
		
		// methods from InputStream
		
		public int read() throws IOException
		{
			return _in.read();
		}
		
		public int read(byte[] b, int off, int len) throws IOException
		{
			return _in.read(b, off, len);
		}
		
		public int read(byte[] b) throws IOException
		{
			return _in.read(b);
		}

		public int available() throws IOException
		{
			return _in.available();
		}
		
		public void close() throws IOException
		{
			_in.close();
		}
		
		public void reset() throws IOException
		{
			_in.close();
			_in = _zip.getInputStream(_entry);
		}

		private InputStream _in;
		private ZipFile _zip;
		private ZipEntry _entry;
	}
	
	/** 
	 * Add the contents of an AIR file for all platforms.
	 */
	public void addAIRFile(ZipFile inputFile, String expectedMimetype)
			throws InvalidInputException, SDKDamagedException
	{
		addAIRFile(inputFile, expectedMimetype, "ALL", null);
	}
	
	/** 
	 * Add the contents of an AIR file, recompiling the descriptor, initial content and icons.
	 * Checks the order and completeness of the package entries.
	 */
	protected void addAIRFile(ZipFile inputFile, String expectedMimetype, String targetPlatform, Set<String> exclusionSet)
			throws InvalidInputException, SDKDamagedException 
	{
		CentralDirectoryReader cdr = null;

		try {
			// Group 1 is the platform directory under META-INF/ANE. For example,
			// "META-INF/AIR/extensions/x/META-INF/ANE/Android-ARM/lib.so" gives "Android-ARM".
			Pattern platformSpecificExtensionFile = Pattern.compile("META-INF/AIR/extensions/[^/]+/META-INF/ANE/([^/]+)/.+");
			
			cdr = new CentralDirectoryReader(inputFile);
			Enumeration<? extends ZipEntry> entries = inputFile.entries();

			// track required mime type and descriptor
			
			boolean expectSignature = !expectedMimetype
					.equals("application/vnd.adobe.air-application-intermediate-package+zip");
			boolean sawInitialContent = false;
			Set<String> seenIconPaths = new HashSet<String>();
			int index = 0;
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				String name = entry.getName();
				// Called for every entry, before any branch, so getPermissions() below reads the
				// header of this same entry.
				cdr.advanceHeader(name);
				InputStream is = new ZipEntryInputStream(inputFile, entry);

				// The first three positions are fixed: mimetype at 0, descriptor at 1, hash at 2.
				// The mimetype entry is checked but not copied.
				if (name.equals("mimetype")) {
					if (index != 0) {
						throw new InvalidInputException("mimetype out of place");
					}

					String currentMimetype = UCF.stringFromInputStream(is);
					if (!currentMimetype.equals(expectedMimetype)) {
						throw new InvalidInputException("wrong mimetype");
					}
				} else if (name
						.equals("META-INF/AIR/application.xml")) {
					if (index != 1) {
						throw new InvalidInputException(
								"application descriptor out of place");
					}
					addDescriptorFromZipEntry(entry, is);
					
					// add the hash file at this location
					addHashFile("META-INF/AIR/hash");
				} else if (name.equals("META-INF/AIR/hash")) {
					if (index != 2) {
						throw new InvalidInputException("hash file out of place");
					}
					// do not recompile
				} else {
					if (index < 3) {
						throw new InvalidInputException("incorrect file order");
					}
					// The signature is not copied. The entry is only remembered, for
					// getSignatureEntry().
					if (name.equals("META-INF/signatures.xml")) {
						/* There is a signature file; we should only see one */

						if (!expectSignature) {
							throw new InvalidInputException(
									"intermediate file contains a signature");
						}
						if (m_signatureEntry != null) {
							throw new InvalidInputException(
									"contains more than one signature file");
						}
						m_signatureEntry = entry;
					} else if (m_applicationDescriptor != null  
							&& m_applicationDescriptor.initialContent().equals(name)) {
						addInitialContentFromZipEntry(entry, is, cdr.getPermissions());
						sawInitialContent = true;
						
					} else if (m_applicationDescriptor != null && m_applicationDescriptor.icons().contains(name)) {
						// recompile icon
						addIconFromZipEntry(entry, is, cdr.getPermissions());
						seenIconPaths.add(name);
					} else {
						// skip the file if it's explicitly listed in the exclusion set
						if ( exclusionSet == null || !exclusionSet.contains(name) ) {
							if ( targetPlatform.equals("ALL") ) {
								addFileFromZipEntry(entry, is, cdr.getPermissions());
							} else {
								// check if the given file is specific to other platforms. 
								// if it is, skip it.
								Matcher m = platformSpecificExtensionFile.matcher(name);
								// Paths outside the extension layout are always kept. Paths inside
								// it are kept only for the target platform.
								if ( !m.matches() || m.group(1).equals(targetPlatform) ) { 
									addFileFromZipEntry(entry, is, cdr.getPermissions());
								}
							}
						}
					}
				}

				is.close();
				++index;
			}

			// Counts include every entry, copied or skipped. An airi needs at least mimetype,
			// descriptor and hash.
			if (!expectSignature && index < 3) {
				throw new InvalidInputException("not a complete airi file");
			}

			// A signed package needs a fourth entry and the signature itself.
			if (expectSignature && (index < 4 || m_signatureEntry == null)) {
				throw new InvalidInputException("not a complete air(n) file");
			}

			if (!sawInitialContent) {
				throw new InvalidInputException("initial content missing: " +
						m_applicationDescriptor.initialContent());
			}
			
			/* Make sure that we have all the icons specified by the descriptor */
			for (String iconPath : m_applicationDescriptor.icons()) {
				if (!seenIconPaths.contains(iconPath)) {
					throw new InvalidInputException("icon missing: " + iconPath);
				}
			}

		} catch (DescriptorValidationException e) {
			throw new InvalidInputException("File " + inputFile.getName()
					+ " has an invalid descriptor: " + e.getMessage());
		} catch (InvalidInputException e) {
			throw new InvalidInputException("File " + inputFile.getName()
					+ " is malformed: " + e.getMessage());
		} catch (IOException e) {
			throw new InvalidInputException("File " + inputFile.getName()
					+ " is malformed");
		} finally {
			try {
				if (cdr != null) {
					cdr.close();
				}
			} catch (IOException x) {/* Ignore */
			}
		}

	}

    /**
     * Copies an ANE. Unlike addAIRFile, the mimetype and extension descriptor are copied as they
     * are, and entries after index 1 have no order check.
     */
    public void addANEFile(ZipFile inputFile, boolean inputSigned) throws InvalidInputException
    {
        CentralDirectoryReader cdr = null;

        try {
            cdr = new CentralDirectoryReader(inputFile);
            Enumeration<? extends ZipEntry> entries = inputFile.entries();

            /* Track position in archive so we can retain order properly */

            int index = 0;
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String name = entry.getName();
                cdr.advanceHeader(name);
                InputStream is = new ZipEntryInputStream(inputFile, entry);

                if (name.equals("mimetype")) {
                    /* Must be first file in package */
                    if (index != 0) {
                        throw new InvalidInputException("mimetype out of place");
                    }

                    String mimetype = "application/vnd.adobe.air-native-extension-package+zip";
                    String currentMimetype = UCF.stringFromInputStream(is);
                    if (!currentMimetype.equals(mimetype)) {
                        throw new InvalidInputException("wrong mimetype");
                    }

                    // stringFromInputStream consumed the entry, so it is reopened before copying
                    // it in full.
                    is.reset();
                    addFileFromZipEntry(entry, is, DEFAULT_FILE_PERMISSONS);
                } else if (name.equals("META-INF/ANE/extension.xml")) {
                    /* Must be second file in package */

                    if (index != 1) {
                        throw new InvalidInputException("extension descriptor out of place");
                    }
                    addFileFromZipEntry(entry, is, DEFAULT_FILE_PERMISSONS);
                } else if (name.equals("META-INF/signatures.xml")) {

                    /* There is a signature file; we should only see one */

                    if (!inputSigned) {
                        throw new InvalidInputException("intermediate file contains a signature");
                    }
                    if (m_signatureEntry != null) {
                        throw new InvalidInputException("contains more than one signature file");
                    }
                    m_signatureEntry = entry;
                } else {
                    addFileFromZipEntry(entry, is, cdr.getPermissions());
                }
                is.close();
                ++index;
            }

            /*
             * An ANE file must have at least three entries, unsigned, and four, signed. 
             */

            if (!inputSigned && index < 3) {
                throw new InvalidInputException("not a complete ane file");
            }

             if (inputSigned && (index < 4 || m_signatureEntry == null)) {
                throw new InvalidInputException("not a complete air file");
            }

        } catch (DescriptorValidationException e) {
            throw new InvalidInputException("File " + inputFile.getName()
                    + " has an invalid descriptor: " + e.getMessage());
        } catch (InvalidInputException e) {
            throw new InvalidInputException("File " + inputFile.getName()
                    + " is malformed: " + e.getMessage());
        } catch (IOException e) {
            throw new InvalidInputException("File " + inputFile.getName()
                    + " is malformed");
        } finally {
            try {
                if (cdr != null) {
                    cdr.close();
                }
            } catch (IOException x) {/* Ignore */
            }
        }

    }
	
	public ZipEntry getSignatureEntry() {
		return m_signatureEntry;
	}

	private ZipEntry m_signatureEntry = null;

    public void addApplicationDescriptor(
    		ApplicationDescriptor descriptor, boolean sign) throws IOException {
        m_applicationDescriptor = descriptor;
        
        // Validation params are fetched once. Later descriptors keep the first ones.
        if (m_validationParams == null) {
            setValidationParams(m_packager.getValidationParams(m_applicationDescriptor));
        }
        
        // Quoted so the filename is matched literally. The patterns go into the static set, so
        // they apply to every instance from then on. For example, "MyApp" blocks "myapp" and
        // "MYAPP.exe".
        if (this.m_validate) {
        	addRestrictedFileName(Pattern.quote(getApplicationDescriptor().filename() + ".exe"));
			addRestrictedFileName(Pattern.quote(getApplicationDescriptor().filename()));
        }
    }
    
    /** Add a hash file */
	public abstract void addHashFile(String path) throws IOException;
    
	/** Add recompiled initial content */
	public abstract void addInitialContentFromZipEntry(ZipEntry entry,
			InputStream data, long permissions) throws IOException;

	/** Add a recompiled icon */
	public abstract void addIconFromZipEntry(ZipEntry entry, InputStream data,
			long permissions) throws IOException;

	/** Initialize the application descriptor from a zip entry */
	public abstract void addDescriptorFromZipEntry(ZipEntry entry, InputStream data)
			throws IOException;
	
	/** Add a file from a zip entry under the given path */
	public void addFileFromZipEntry(ZipEntry entry, ZipFile file, String path)
			throws IOException {
        addFileFromZipEntry(entry, file, path, DEFAULT_FILE_PERMISSONS);
    }
    
    /** Add a file from a zip entry under the given path */
    public void addFileFromZipEntry(ZipEntry entry, ZipFile file, String path, long permissions)
            throws IOException
    {
        checkPath(path);
        addFileFromStream(
                path,
                file.getInputStream(entry),
                entry.getSize(),
                permissions,
                entry.getTime(),
                true
                );
    }

    /** Add a file from a zip entry under the entry's name */
	public void addFileFromZipEntry(ZipEntry entry, InputStream data, long permissions)
			throws IOException {
		checkPath(entry.getName());
		addFileFromStream(entry.getName(), data, entry.getSize(), permissions, entry.getTime(), true);
	}
	
	/** Add a file from an input stream */
	protected void addFileFromStream(String name, InputStream in, long permissions, boolean addToSignature) throws IOException { 
        // Size is taken from available(), and the time stamp is now.
        addFileFromStream(name, in, in.available(), permissions, new Date().getTime(), addToSignature);
    }

	/** Add a file from an input stream */
    protected void addFileFromStream(String name, InputStream in, long size, long permissions, long time, boolean addToSignature) throws IOException
    { 
        FileRecord fileRecord = new FileRecord(new Date(time));
        
        fileRecord.path = name;
        // A permissions value of 0 means unset and becomes the default.
        fileRecord.permissions = ((permissions != 0) ? permissions : DEFAULT_FILE_PERMISSONS);
        
        addFile(fileRecord, in, addToSignature, true);
    }

	private static void addRestrictedFileName(String name) {
		RESTRICTED_PATTERNS.add(Pattern.compile(name, Pattern.CASE_INSENSITIVE));
	}
	
	/**
	 * Add a file to the package from the specified location and
	 * package it with the specified path.
	 * The file path is checked against the files that will be added implicitly.
	 * @param inputFile the input file
	 * @param path the path in the package
	 * @param addToSignature if true include the file in the signature
	 */
	public void addFile(File inputFile, String path,
			boolean addToSignature) throws IOException {

		if (m_validate) {
			checkPath(path);
		}
		super.addFile(inputFile, path, addToSignature);
	}
	
	/** Check the specified file name, throwing an exception if it is invalid */
	protected void checkPath(String name) throws InvalidInputException {
		/*
		 * Check to see if this path is restricted
		 */
		
		/* Handle special icon files (including on case-insensitive systems) */
		
		for (String file : SPECIAL_ICON_SIZES.keySet()) {
			/*
			 * If the path matches any names, we will throw an exception,
			 * but we may be able to provide a more helpful message than
			 * just "restricted path".
			 */
			if (file.compareToIgnoreCase(name) == 0) {
				int size = SPECIAL_ICON_SIZES.get(file);

				if (file.compareTo(name) == 0) {
					/* Check at the given size */
					if (!name.equals(getApplicationDescriptor().getIcon(size))) {
						throw new InvalidInputException("The file with " +
								"the path " + name + " cannot " +
								"be packaged unless the descriptor field " +
								"application.icon.image" +
								size + "x" + size + " is set to " + name);
					}
					/* else fall through to default pattern matching */
				} else {
					throw new InvalidInputException("The path " + name + 
							" is restricted. If you were trying to package " +
							file + " you should correct the case.");
				}
			}
		}

		/* Handle other restricted paths */
		for (Pattern restrictedPattern : RESTRICTED_PATTERNS) { 
			// matches() needs the whole path to match. So "Info.plist" blocks only the top-level
			// file, not "a/Info.plist".
			Matcher m = restrictedPattern.matcher(name);
			
			if (m.matches()) {
				throw new InvalidInputException("The path " + name + 
						" is restricted. Choose another name for this file.");
			}
		}
	}

	public ApplicationDescriptor getApplicationDescriptor() {
		return m_applicationDescriptor;
	}

	public void setListener(Listener listener) {
		m_listener = listener;
	}

	protected void setValidate(boolean validate) {
		this.m_validate = validate;
	}
	public void setValidationParams(ApplicationDescriptor.ValidationParams validationParams) {
		this.m_validationParams = validationParams;
	}
	public void setPackager(ApplicationPackager packager) {
		this.m_packager = packager;
	}
	
	protected ApplicationDescriptor.ValidationParams m_validationParams = null;
	protected ApplicationPackager m_packager;
	protected boolean m_validate = true;
	protected Listener m_listener;
	protected ApplicationDescriptor m_applicationDescriptor;
	
	/** Patterns of restricted file names. */
	private static Set<Pattern> RESTRICTED_PATTERNS;
	static { 
		RESTRICTED_PATTERNS = new HashSet<Pattern>();
		
		String[] restrictedNames = {
			"setup.msi",
			"setup.reg",
			"Adobe AIR",
			"Icon.icns",
			"DocumentIcon\\d*\\.icns",
			"CodeResources",
			"_CodeSignature",
			"_CodeSignature/.*",
			"Info.plist",
			"ResourceRules.plist",
			"MainWindow.nib",
			"[^/]*\\.lproj/InfoPlist.strings"
		};
		
		for (String name : restrictedNames) { 
			addRestrictedFileName(name);
		}
	}

	/** Map all icons we substitute to their standard size */
	protected static final Map<String, Integer> SPECIAL_ICON_SIZES;
	static {
		Map<String, Integer> map = new HashMap<String, Integer>();
		map.put(ICON_SMALL_PNG, 29);
		map.put(ICON_SMALL_40, 40);
		map.put(ICON_SMALL_48, 48);
		map.put(ICON_SMALL_50, 50);
		map.put(ICON_PNG, 57);
		map.put(ICON_SMALL_2X, 58);
		map.put(ICON_IPHONE_60, 60);
		map.put(ICON_LARGE_PNG, 72);
		map.put(ICON_IPAD_76, 76);
		map.put(ICON_SMALL_40_2X, 80);
		map.put(ICON_SMALL_50_2X, 100);
		map.put(ICON_2X_PNG, 114);
		map.put(ICON_IPHONE_120, 120);
		map.put(ICON_2X_LARGE_PNG, 144);
		map.put(ICON_IPAD_76_2X, 152);
		map.put(ITUNES_ARTWORK, 512);
		map.put(ITUNES_ARTWORK_2X, 1024);
		
		SPECIAL_ICON_SIZES = Collections.unmodifiableMap(map);
	}
}
