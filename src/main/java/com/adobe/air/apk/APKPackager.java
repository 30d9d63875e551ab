/*
 * Builds a signed APK in a temporary folder. The inherited writePackage first writes the
 * application as an unsigned AIRI package, with m_output pointed at a temp file and restored
 * afterwards. The descriptor is read back from that package to produce res/drawable-* icons and an
 * AndroidManifest.xml, and aapt compiles these against android.jar. The compiled entries,
 * classes.dex, the captive runtime libraries and the package's files under assets/ are then
 * streamed into unsigned.apk. That zip is signed with the inherited private key and certificate
 * chain into the real output, and the temp folder is deleted whether or not any step fails.
 */
package com.adobe.air.apk;

import com.adobe.air.ADT;
import com.adobe.air.AIROutputStream;
import com.adobe.air.ApplicationDescriptor;
import com.adobe.air.ApplicationPackager;
import com.adobe.air.InvalidInputException;
import com.adobe.air.SDKDamagedException;
import com.adobe.air.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import jdk.security.jarsigner.JarSigner;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Packages Android applications (APK files): an AndroidManifest.xml made from the descriptor is
 * compiled by aapt with the icons; classes.dex, the runtime libraries of the arch (captive runtime)
 * and the application's files under assets/ are added, and the whole is JAR-signed.
 * versionCode is versionNumber read as major * 1000000 + minor * 1000 + patch (1.2.3: 1002003).
 */
public class APKPackager extends ApplicationPackager
{
    /**
     * platform is returned as the extension platform and also picks the native library arch in
     * createPackage.
     */
    public APKPackager(String platform)
    {
        m_platform = platform;
    }

    /** Whether the target may name where the runtime is downloaded from. */
    public boolean allowAIRDownloadURL()
    {
        // Only the captive-runtime configuration refuses a download URL; any other value, null
        // included, allows one.
        return !"apk-captive-runtime".equals(m_packageConfiguration);
    }

    @Override
    public ApplicationDescriptor.ValidationParams getValidationParams(ApplicationDescriptor descriptor)
    {
        // Passes namespace 2.5 for both namespace arguments and allows the mobile device and
        // extended mobile device profiles.
        return new ApplicationDescriptor.ValidationParams(ApplicationDescriptor.NAMESPACE_2_5, ApplicationDescriptor.NAMESPACE_2_5,
                new String[] { ApplicationDescriptor.PROFILE_MOBILE_DEVICE, ApplicationDescriptor.PROFILE_EXTENDED_MOBILE_DEVICE }, false, false);
    }

    @Override
    protected String getExtensionPlatform()
    {
        return m_platform;
    }

    /** Takes an Android SDK folder: it must hold build-tools/{version}/aapt and platforms/{version}/android.jar. */
    @Override
    public void setDeviceSDKDirectory(File dir) throws InvalidInputException
    {
        // The layout is checked up front so that createPackage can rely on latest finding both
        // files. latest returns null when the folder is absent or no version folder holds the
        // file.
        if (latest(new File(dir, "build-tools"), "aapt") == null || latest(new File(dir, "platforms"), "android.jar") == null)
            throw new InvalidInputException(dir.getPath() + " is not an Android SDK: it needs build-tools/<version>/aapt and platforms/<version>/android.jar");
        // Stored as an absolute path so that later paths built from it do not depend on the
        // process's working directory.
        super.setDeviceSDKDirectory(dir.getAbsoluteFile());
    }

    @Override
    public void createPackage() throws IOException, GeneralSecurityException
    {
        File lib = Utils.getSDKLibDir();
        File aapt = new File(lib, "android/bin/aapt");
        File androidJar = new File(lib, "android/lib/android.jar");
        // An SDK set through setDeviceSDKDirectory replaces the bundled aapt and android.jar with
        // the last-by-name version folders that hold them, e.g. build-tools/30.0.3 is chosen over
        // 29.0.2.
        if (m_deviceSDKDir != null) {
            aapt = latest(new File(m_deviceSDKDir, "build-tools"), "aapt");
            androidJar = latest(new File(m_deviceSDKDir, "platforms"), "android.jar");
        }
        File dex = new File(lib, "android/lib/classes.dex");
        // Android-x86 selects the x86 runtime libraries; every other platform value gets
        // armeabi-v7a.
        File runtime = new File(lib, "android/lib/resources/lib/" + ("Android-x86".equals(m_platform) ? "x86" : "armeabi-v7a"));
        boolean captive = "apk-captive-runtime".equals(m_packageConfiguration);
        // The runtime folder is checked only for captive packages, since only they copy it. A
        // missing item is reported as a damaged SDK before any temp folder is created.
        for (File f : captive ? new File[] { aapt, androidJar, dex, runtime } : new File[] { aapt, androidJar, dex }) {
            if (!f.exists())
                throw new SDKDamagedException(f.getPath());
        }

        File work = Files.createTempDirectory("apk").toFile();
        // The caller's output is saved because m_output is redirected to the intermediate package.
        // The finally block restores it even on failure.
        File output = m_output;
        try {
            // The application's package (files, descriptor, extensions of the platform), unsigned.
            File app = new File(work, "app.airi");
            m_output = app;
            // Writes the unsigned AIRI package into m_output, which is work/app.airi at this
            // point; its descriptor and files are read back below.
            writePackage(new AIROutputStream(), ADT.MIMETYPE_AIRI, false);

            File unsigned = new File(work, "unsigned.apk");
            try (ZipFile appZip = new ZipFile(app); ZipOutputStream out = new ZipOutputStream(new FileOutputStream(unsigned))) {
                ApplicationDescriptor descriptor = new ApplicationDescriptor(appZip.getInputStream(appZip.getEntry(ADT.PATH_APP_DESCRIPTOR)));
                File res = new File(work, "res");
                res.mkdir();
                boolean icon = false;
                // Icon sizes without a DENSITIES entry are skipped. Each mapped size is copied to
                // res/drawable-<density>/icon.png, so a 48 icon lands in drawable-mdpi. icon
                // records whether any icon was written, which decides the manifest's android:icon.
                for (Map.Entry<Integer, String> e : descriptor.appIconsMap().entrySet()) {
                    String density = DENSITIES.get(e.getKey());
                    if (density == null)
                        continue;
                    File dir = new File(res, "drawable-" + density);
                    dir.mkdir();
                    try (InputStream in = appZip.getInputStream(appZip.getEntry(e.getValue()))) {
                        Utils.writeOut(in, new File(dir, "icon.png"));
                    }
                    icon = true;
                }
                File manifest = new File(work, "AndroidManifest.xml");
                writeManifest(descriptor, icon, manifest);
                File compiled = new File(work, "out.ap_");
                // aapt package -f overwrites out.ap_ and compiles the manifest and res against
                // android.jar; a failure is reported with ERROR_DEVICE_PACKAGING_TOOL_FAILED.
                Utils.runTool(work, Arrays.asList(aapt.getPath(), "package", "-f", "-M", manifest.getPath(), "-S", res.getPath(),
                        "-I", androidJar.getPath(), "-F", compiled.getPath()),
                        "aapt failed: ", ADT.ERROR_DEVICE_PACKAGING_TOOL_FAILED);

                try (ZipFile compiledZip = new ZipFile(compiled)) {
                    // The compiled manifest and resources go in at the root, with no prefix.
                    copyEntries(compiledZip, "", out);
                }
                addFile(out, "classes.dex", dex);
                // Only captive packages carry the runtime's native libraries, each placed under
                // lib/<arch>/ with its own name, e.g. lib/armeabi-v7a/ plus the file name.
                if (captive) {
                    for (File so : runtime.listFiles())
                        addFile(out, "lib/" + runtime.getName() + "/" + so.getName(), so);
                }
                // The package's files, the descriptor included, go under assets/, e.g. icons/a.png
                // becomes assets/icons/a.png; the mimetype entry is left out by copyEntries.
                copyEntries(appZip, "assets/", out);
            }

            // The inherited key and chain are turned into an X.509 CertPath as JarSigner.Builder
            // needs. The signature files are named after CERT, e.g. META-INF/CERT.SF.
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            JarSigner signer = new JarSigner.Builder(m_privateKey, factory.generateCertPath(Arrays.asList(m_certificateChain)))
                    .signerName("CERT").build();
            // Signing reads the finished unsigned.apk, so its ZipOutputStream must already be
            // closed by the try above. The signed zip goes to the caller's output, not to the temp
            // folder.
            try (ZipFile zip = new ZipFile(unsigned); OutputStream out = new FileOutputStream(output)) {
                signer.sign(zip, out);
            }
        } finally {
            m_output = output;
            Utils.deleteAll(work);
        }
    }

    /** Copies the entries of a zip, but its mimetype, under the prefix; stored entries stay stored. */
    private static void copyEntries(ZipFile zip, String prefix, ZipOutputStream out) throws IOException
    {
        for (Enumeration<? extends ZipEntry> en = zip.entries(); en.hasMoreElements(); ) {
            ZipEntry entry = en.nextElement();
            // Directory entries and the mimetype marker are not copied; every other entry keeps
            // its name behind the prefix.
            if (entry.isDirectory() || entry.getName().equals("mimetype"))
                continue;
            ZipEntry copy = new ZipEntry(prefix + entry.getName());
            // A STORED entry needs its size, compressed size and CRC set before putNextEntry, so
            // these are taken from the source entry. Any other entry gets the stream's default
            // DEFLATED method and is recompressed.
            if (entry.getMethod() == ZipEntry.STORED) {
                copy.setMethod(ZipEntry.STORED);
                copy.setSize(entry.getSize());
                copy.setCompressedSize(entry.getSize());
                copy.setCrc(entry.getCrc());
            }
            out.putNextEntry(copy);
            try (InputStream in = zip.getInputStream(entry)) {
                in.transferTo(out);
            }
            out.closeEntry();
        }
    }

    private static void addFile(ZipOutputStream out, String path, File file) throws IOException
    {
        // Uses the stream's default deflate method, so no size or CRC has to be known in advance.
        out.putNextEntry(new ZipEntry(path));
        Files.copy(file.toPath(), out);
        out.closeEntry();
    }

    /**
     * Writes the manifest: package air.{id}, versions, label, icon, the launcher activity .AppEntry,
     * the descriptor's manifestAdditions (attributes and children of its manifest and application
     * elements) and the debugger and runtime download settings as meta-data.
     */
    private void writeManifest(ApplicationDescriptor d, boolean icon, File out) throws IOException
    {
        try {
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            Document doc = builder.newDocument();
            Element manifest = doc.createElement("manifest");
            doc.appendChild(manifest);
            // The factory is not namespace-aware, so xmlns:android is a plain attribute and every
            // android: name below is just a qualified name written out verbatim.
            manifest.setAttribute("xmlns:android", "http://schemas.android.com/apk/res/android");
            manifest.setAttribute("package", "air." + d.id());
            manifest.setAttribute("android:versionCode", versionCode(d.versionNumber()));
            manifest.setAttribute("android:versionName", d.versionLabel());
            Element app = doc.createElement("application");
            app.setAttribute("android:label", d.name());
            if (icon)
                app.setAttribute("android:icon", "@drawable/icon");
            // Only the apk-debug configuration marks the application debuggable.
            if ("apk-debug".equals(m_packageConfiguration))
                app.setAttribute("android:debuggable", "true");
            String additions = d.androidManifestInfo();
            // The additions are parsed with the same builder. Malformed XML becomes an
            // InvalidInputException, which the outer catch rethrows unchanged.
            if (additions != null && additions.trim().length() > 0) {
                Element root;
                try {
                    root = builder.parse(new InputSource(new StringReader(additions.trim()))).getDocumentElement();
                } catch (org.xml.sax.SAXException e) {
                    throw new InvalidInputException("Invalid android manifestAdditions: " + e.getMessage());
                }
                // setAttribute overwrites, so the additions' root attributes replace same-named
                // generated ones such as package or android:versionCode.
                copyAttributes(root, manifest);
                NodeList children = root.getChildNodes();
                for (int i = 0; i < children.getLength(); i++) {
                    Node child = children.item(i);
                    // Every child other than application, including text and comment nodes, is
                    // imported into manifest as is. An application child instead gives its
                    // attributes and children to the generated application element, so several
                    // such children all merge into it.
                    if (!"application".equals(child.getNodeName())) {
                        manifest.appendChild(doc.importNode(child, true));
                        continue;
                    }
                    copyAttributes((Element) child, app);
                    NodeList appChildren = child.getChildNodes();
                    for (int j = 0; j < appChildren.getLength(); j++)
                        app.appendChild(doc.importNode(appChildren.item(j), true));
                }
            }
            // app is appended after the imported manifest children. The activity and meta-data are
            // then added after any application children that came from the additions.
            manifest.appendChild(app);
            Element activity = add(app, "activity", ".AppEntry");
            Element filter = (Element) activity.appendChild(doc.createElement("intent-filter"));
            add(filter, "action", "android.intent.action.MAIN");
            add(filter, "category", "android.intent.category.LAUNCHER");
            // Each setting is written as meta-data only when set; a debug port of -1 means unset.
            if (m_debugHost != null)
                add(app, "meta-data", "debuggerHost").setAttribute("android:value", m_debugHost);
            if (m_debugPort != -1)
                add(app, "meta-data", "debuggerPort").setAttribute("android:value", String.valueOf(m_debugPort));
            if (m_airDownloadURL != null)
                add(app, "meta-data", "airDownloadURL").setAttribute("android:value", m_airDownloadURL);
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
        } catch (InvalidInputException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("unable to write AndroidManifest.xml: " + e.getMessage(), e);
        }
    }

    private static Element add(Element parent, String name, String androidName)
    {
        // The created child is returned so callers can add more attributes or children to it.
        Element e = (Element) parent.appendChild(parent.getOwnerDocument().createElement(name));
        e.setAttribute("android:name", androidName);
        return e;
    }

    private static void copyAttributes(Element from, Element to)
    {
        NamedNodeMap attributes = from.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++)
            to.setAttribute(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
    }

    private static String versionCode(String versionNumber) throws InvalidInputException
    {
        // Each of the first three dot-separated parts takes three decimal digits. For example,
        // 1.2.3 gives ((0*1000+1)*1000+2)*1000+3 = 1002003, and 2.1 gives 2001000 because a
        // missing part counts as 0. Parts after the third are ignored. A non-number, including an
        // empty part as in 1..2, is rejected.
        String[] parts = versionNumber.split("\\.");
        int code = 0;
        try {
            for (int i = 0; i < 3; i++)
                code = code * 1000 + (i < parts.length ? Integer.parseInt(parts[i].trim()) : 0);
        } catch (NumberFormatException e) {
            throw new InvalidInputException("Invalid versionNumber " + versionNumber + ": it must be numbers separated by dots");
        }
        return String.valueOf(code);
    }

    /** The file of that name in the last (by name) sub-folder of dir that holds one; null when none. */
    private static File latest(File dir, String name)
    {
        File[] subs = dir.listFiles();
        // listFiles returns null when dir does not exist or is not a folder.
        if (subs == null)
            return null;
        // Sorting orders the folders by path, so the highest name is tried first and folders
        // without the file are passed over, e.g. platforms/android-33 lacking android.jar falls
        // back to android-32.
        Arrays.sort(subs);
        for (int i = subs.length - 1; i >= 0; i--) {
            File f = new File(subs[i], name);
            if (f.isFile())
                return f;
        }
        return null;
    }

    /** Icon sizes that have an Android density folder. */
    private static final Map<Integer, String> DENSITIES = Map.of(36, "ldpi", 48, "mdpi", 72, "hdpi", 96, "xhdpi", 144, "xxhdpi", 192, "xxxhdpi");

    /**
     * Set once in the constructor.
     */
    private String m_platform;
}
