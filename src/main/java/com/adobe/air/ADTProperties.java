/*
 * Holds fixed string constants: a version number and two SDK path settings.
 */
package com.adobe.air;

public class ADTProperties 
{
	public static final String AIR_VERSION = "15.0.0.249";
	/**
	 * Java keeps this text exactly as written and never expands the ${env...} form itself.
	 */
	public static final String AIR_PATH_TO_SIMULATOR_SDK = "${env.AIR_PATH_TO_SIMULATOR_SDK}";
	public static final String AIR_PATH_TO_DEVICE_SDK = "${env.AIR_PATH_TO_DEVICE_SDK}";
}
