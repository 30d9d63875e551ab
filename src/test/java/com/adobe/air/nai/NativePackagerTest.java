package com.adobe.air.nai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adobe.air.MigrateIT;
import com.adobe.ucf.UCF;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipFile;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableFile;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The RPM, EXE and Windows bundle packagers, which cannot run here, with the tool stand-in. */
public class NativePackagerTest
{
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    static final File SDK = new File("stubs/sdk").getAbsoluteFile();

    /** Points the packager at the stand-in SDK, signs it with c.p12 and gives it the app. */
    NativePackager setUp(NativePackager p, String output, String runtime) throws Exception
    {
        File dir = tmp.getRoot();
        MigrateIT.keys(dir, "c");
        MigrateIT.app(dir);
        KeyStore store = KeyStore.getInstance("pkcs12");
        try (FileInputStream in = new FileInputStream(new File(dir, "c.p12"))) {
            store.load(in, "secret".toCharArray());
        }
        p.setOutput(new File(dir, output));
        p.setPrivateKey((PrivateKey) store.getKey("c", "secret".toCharArray()));
        p.setCertificateChain(store.getCertificateChain("c"));
        p.setTimestampURL(null);
        p.setRuntimeDir(new File(SDK, "runtimes/" + runtime));
        p.setApplicationDescriptor(new File(dir, "app.xml"));
        p.addSourceFileOrDir(new File(dir, "app.swf"), dir);
        return p;
    }

    /** Native signing options with c.p12. */
    UCF.SigningOptions nativeSigning()
    {
        UCF.SigningOptions o = new UCF.SigningOptions();
        o.storeType = "pkcs12";
        o.keyStoreFile = new File(tmp.getRoot(), "c.p12").getPath();
        o.storePass = "secret";
        return o;
    }

    /** The detached CMS signature the tool wrote for file verifies with the native key. */
    static void assertSigned(File file) throws Exception
    {
        CMSSignedData cms = new CMSSignedData(new CMSProcessableFile(file), Files.readAllBytes(new File(file + ".p7s").toPath()));
        SignerInformation signer = cms.getSignerInfos().getSigners().iterator().next();
        X509CertificateHolder holder = (X509CertificateHolder) cms.getCertificates().getMatches(signer.getSID()).iterator().next();
        assertEquals("CN=c", holder.getSubject().toString());
        assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(holder)));
    }

    static class Rpm extends RPMPackager
    {
        @Override public File getNAISDKBinDir() { return new File(SDK, "lib/nai/bin"); }
    }

    static class Exe extends EXEPackager
    {
        @Override public File getNAISDKBinDir() { return new File(SDK, "lib/nai/bin"); }
    }

    static class WinBundle extends WinBundlePackager
    {
        @Override public File getNAISDKBinDir() { return new File(SDK, "lib/nai/bin"); }
        @Override public File getNAISDKLibDir() { return new File(SDK, "lib/nai/lib"); }
    }

    @Test
    public void rpm() throws Exception
    {
        setUp(new Rpm(), "hello.rpm", "air/linux").createPackage();
        Set<String> names = new HashSet<String>();
        try (TarArchiveInputStream tar = new TarArchiveInputStream(new GzipCompressorInputStream(
                new FileInputStream(new File(tmp.getRoot(), "hello.rpm"))))) {
            for (TarArchiveEntry e; (e = tar.getNextEntry()) != null; )
                names.add(e.getName());
        }
        assertTrue(names.toString(), names.containsAll(List.of("./app.swf", "./META-INF/AIR/application.xml", "./META-INF/signatures.xml")));
    }

    @Test
    public void exe() throws Exception
    {
        NativePackager p = setUp(new Exe(), "hello.exe", "air/win");
        p.setNativeSigningOptions(nativeSigning());
        p.createPackage();
        File exe = new File(tmp.getRoot(), "hello.exe");
        try (ZipFile zip = new ZipFile(exe)) {
            MigrateIT.validate(zip.getInputStream(zip.getEntry("META-INF/signatures.xml")).readAllBytes());
        }
        assertSigned(exe);
    }

    @Test
    public void winBundle() throws Exception
    {
        NativePackager p = setUp(new WinBundle(), "Hello", "air-captive/win");
        p.setNativeSigningOptions(nativeSigning());
        p.createPackage();
        File bundle = new File(tmp.getRoot(), "Hello");
        assertTrue(new File(bundle, "app.swf").isFile() && new File(bundle, "META-INF/AIR/application.xml").isFile());
        assertTrue(new File(bundle, "Adobe AIR/Versions/1.0/Adobe AIR.dll").isFile());
        assertSigned(new File(bundle, "Hello.exe"));
    }
}
