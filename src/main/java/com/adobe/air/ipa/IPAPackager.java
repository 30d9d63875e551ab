package com.adobe.air.ipa;

import com.adobe.air.ApplicationDescriptor;
import com.adobe.air.ApplicationPackager;
import com.adobe.air.InvalidInputException;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Packages iOS applications (IPA files); most settings hand on to the IPA stream.
 */
public class IPAPackager extends ApplicationPackager
{
    public IPAPackager()
    {
        m_stream = new IPAOutputStream();
        m_stream.setPackager(this);
    }

    @Override
    public void setOutput(File output) throws IOException
    {
        super.setOutput(output);
        m_stream.open(m_output);
    }

    @Override
    public void setPackageConfiguration(String configuration)
    {
        super.setPackageConfiguration(configuration);
        m_stream.setPackageConfiguration(configuration);
    }

    @Override
    public void setForOutgoingDebuggingConnection(String host, int port) throws IOException
    {
        m_stream.setForOutgoingDebuggingConnection(host, port);
    }

    @Override
    public void setForIncomingDebuggerConnection(int port) throws IOException
    {
        m_stream.setForIncomingDebuggerConnection(port);
    }

    @Override
    public void setDebug(boolean debug)
    {
        super.setDebug(debug);
        m_stream.setDebug(debug);
    }

    @Override
    public void setDeviceSDKDirectory(File dir) throws InvalidInputException
    {
        super.setDeviceSDKDirectory(dir);
        m_stream.setPlatformSDKLocation(dir);
    }

    public void setSDKLocation(String dir)
    {
        m_stream.setSDKLocation(new File(dir));
    }

    public void setOptimizeLevel(int level) { m_stream.setOptimizeLevel(level); }
    public void setInlineLevel(int level) { m_stream.setInlineLevel(level); }
    public void setCompressSWF(boolean compress) { m_stream.setCompressSWF(compress); }
    public void setVerbose(int verbosity) { m_stream.setVerbose(verbosity); }
    public int getVerbose() { return m_stream.getVerbose(); }
    public void setNoStrip(boolean noStrip) { m_stream.setNoStrip(noStrip); }
    public void setDebugRuntime(boolean debugRuntime) { m_stream.setDebugRuntime(debugRuntime); }
    public void setDebugBuiltins(boolean debugBuiltins) { m_stream.setDebugBuiltins(debugBuiltins); }
    public void setUseInterpreter(boolean useInterpreter) { m_stream.setUseInterpreter(useInterpreter); }
    public boolean getUseInterpreter() { return m_stream.getUseInterpreter(); }
    public void setUseHalfmoonAOT(boolean useHalfmoon) { m_stream.setUseHalfmoonAOT(useHalfmoon); }
    public void setDryRun(boolean dryRun) { m_stream.setDryRun(dryRun); }
    public void addLinkerOption(String option) { m_stream.addLinkerOption(option); }
    public void setTimeout(int seconds) { m_stream.setTimeout(seconds); }
    public void setTarget(String target) { m_stream.setTarget(target); }
    public void setEnableSSC(boolean enable) { m_stream.setEnableSSC(enable); }
    public void setModuleSplitLimit(int limit) { m_stream.setModuleSplitLimit(limit); }
    public void setPoolSize(int size) { m_stream.setPoolSize(size); }
    public void setForce32Bit(boolean force) { m_stream.setForce32Bit(force); }
    public void setStackSize(String size) { m_stream.setStackSize(size); }
    public void setLogAOTPerf(boolean log) { m_stream.setLogAOTPerf(log); }
    public void setGenerateDSYM(boolean generate) { m_stream.setGenerateDSYM(generate); }
    public void setSamplerEnabled(boolean enabled) { m_stream.setSamplerEnabled(enabled); }
    public void setHideAneSymbols(boolean hide) { m_stream.setHideAneSymbols(hide); }
    public void setMobileProvisioningProfile(File profile) { m_stream.setMobileProvisioningProfile(profile); }
    public void setRemoteContentURI(String uri) { m_stream.setRemoteContentURI(uri); }
    public void addExtraABC(String abc) { m_stream.addExtraABC(abc); }

    /** Compiles the extra ABCs into a shell executable in the output folder. */
    public void compileShellApp() throws IOException
    {
        m_stream.compileShellApp();
    }

    /** The descriptor's supported languages among those the runtime has, else all of those. */
    public List<String> getSupportedLanguagesList(ApplicationDescriptor descriptor)
    {
        throw new UnsupportedOperationException();
    }

    private final IPAOutputStream m_stream;
}
