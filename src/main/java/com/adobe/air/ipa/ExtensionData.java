package com.adobe.air.ipa;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * What the compilers need of one iPhone native extension: its ABCs, its linker options, its
 * native library (dependencyOptions) and the initializer and finalizer symbols it exports.
 */
public class ExtensionData implements Serializable
{
	private static final long serialVersionUID = 1L;

	public String id;
	public ArrayList<File> abcs = new ArrayList<File>();
	/**
	 * This list starts null, unlike the others; IPAPackager.createExtensionData always sets it.
	 */
	public ArrayList<String> linkerOptions;
	public ArrayList<String> dependencyOptions = new ArrayList<String>();
	public ArrayList<String> exportedSymbols = new ArrayList<String>();
	/**
	 * True when platform.xml has a dependencies list at all, even an empty one.
	 */
	public boolean dependencySupported;

	public ExtensionData(String id)
	{
		this.id = id;
	}
}
