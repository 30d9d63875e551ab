package com.adobe.air;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;

/**
 * Base of the packagers of applications: the descriptor or the AIR/AIRI input, the sources, the
 * extension folders and the settings of the mobile targets (plain defaults here).
 */
public abstract class ApplicationPackager extends ADTPackager
{
    public void setApplicationDescriptor(File descriptor)
    {
        m_descriptorFile = descriptor;
    }

    public void setAIRFile(File airFile)
    {
        m_airFile = airFile;
    }

    public void setAIRIFile(File airiFile)
    {
        m_airiFile = airiFile;
    }

    public void setRuntimeDir(File runtimeDir)
    {
        m_runtimeDir = runtimeDir;
    }

    public void setDebug(boolean debug)
    {
        m_debug = debug;
    }

    public void setDeviceSDKDirectory(File dir) throws InvalidInputException
    {
        m_deviceSDKDir = dir;
    }

    public void addExtensionDir(File dir) throws InvalidInputException
    {
        if (!dir.isDirectory())
            throw new InvalidInputException("No such directory: " + dir.getPath());
        m_extensionDirs.add(dir);
    }

    public void setPackageConfiguration(String configuration)
    {
        m_packageConfiguration = configuration;
    }

    public void setArch(String arch)
    {
        m_arch = arch;
    }

    public void setAIRDownloadURL(String url)
    {
        m_airDownloadURL = url;
    }

    public void setForOutgoingDebuggingConnection(String host, int port) throws IOException
    {
        m_debugHost = host;
    }

    public void setForIncomingDebuggerConnection(int port) throws IOException
    {
        m_debugPort = port;
    }

    /** The rules this target validates the descriptor by. */
    public ApplicationDescriptor.ValidationParams getValidationParams(ApplicationDescriptor descriptor)
    {
        throw new UnsupportedOperationException();
    }

    /** The files that go into the package, by package path. */
    public SortedMap<String, File> getPackageSources()
    {
        return m_sources;
    }

    @Override
    public void createPackage() throws IOException, GeneralSecurityException
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void createIntermediate() throws IOException, GeneralSecurityException
    {
        throw new UnsupportedOperationException();
    }

    protected File m_descriptorFile;
    protected File m_airFile;
    protected File m_airiFile;
    protected File m_runtimeDir;
    protected boolean m_debug;
    protected File m_deviceSDKDir;
    protected List<File> m_extensionDirs = new ArrayList<File>();
    protected String m_packageConfiguration;
    protected String m_arch;
    protected String m_airDownloadURL;
    protected String m_debugHost;
    protected int m_debugPort = -1;
}
