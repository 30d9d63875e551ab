package com.adobe.air.ipa;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

/** Placeholder until the AOT issue lands. */
public class ExtensionData implements Serializable
{
    public ExtensionData(String id) { this.id = id; }
    public String id;
    public ArrayList<File> abcs;
    public ArrayList<String> linkerOptions;
    public ArrayList<String> dependencyOptions = new ArrayList<String>();
    public ArrayList<String> exportedSymbols = new ArrayList<String>();
    public boolean dependencySupported;
}
