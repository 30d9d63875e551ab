/*
 * Parses the command line of the AIR developer tool and carries out one action per run, such as
 * packaging, preparing an intermediate, signing, migrating, checking a keystore, creating a
 * self-signed certificate, building an internal shell app, or a device operation through ADB or
 * the iOS tools. parseArgsAndGo picks the action from the first argument. The parse methods then
 * consume arguments in a fixed order through the shared Arguments cursor and configure a single
 * packager, which getPackager creates lazily from m_target. Because of that laziness, m_target
 * (and m_arch for APK) must be set before the first getPackager call, which is why detectTarget
 * scans ahead for -target. run maps each exception type to a process exit code and always closes
 * the packager, and IPA builds may first relaunch the tool in a child JVM with explicit heap
 * flags.
 */
package com.adobe.air;

import com.adobe.air.android.AndroidDeviceOperations;
import com.adobe.air.android.AndroidDeviceSDK;
import com.adobe.air.apk.APKPackager;
import com.adobe.air.ios.IOSDeviceOperations;
import com.adobe.air.ios.IOSSimulatorOperations;
import com.adobe.air.ipa.IPAPackager;
import com.adobe.air.nai.AppBundlePackager;
import com.adobe.air.nai.DEBPackager;
import com.adobe.air.nai.DMGPackager;
import com.adobe.air.nai.EXEPackager;
import com.adobe.air.nai.NativePackager;
import com.adobe.air.nai.RPMPackager;
import com.adobe.air.nai.WinBundlePackager;
import com.adobe.air.validator.DescriptorValidationException;
import com.adobe.argv.Arguments;
import com.adobe.argv.UsageError;
import com.adobe.pki.TimestampException;
import com.adobe.ucf.ISigner;
import com.adobe.ucf.UCF;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 *
 * ADT is the command-line tool for AIR. Its subcommands include:
 *
 * Prepare - create an unsigned intermediate (AIRI) package or an unsigned ANE
 * Sign    - sign an intermediate package
 * Package - create a package from inputs, for AIR or one of the native/device targets
 * Migrate - add a migration signature to an AIR file
 *
 * It can also create self-signed certificates, check a keystore and run
 * operations on Android and iOS devices.
 *
 */

public final class ADT extends UCF
{
    ///
    /// constants
    ///

    // default timestamp authority URL
    public static final String DEFAULT_TSA_URL = "https://timestamp.geotrust.com/tsa";

    // standard mimetypes for AIR and AIRI
    public static final String MIMETYPE_AIR = "application/vnd.adobe.air-application-installer-package+zip";
    /**
     * parseInput compares an input file's mimetype with MIMETYPE_AIR and with this value to decide
     * whether a lone input is an AIR or an AIRI package; any other mimetype is rejected as invalid
     * input.
     */
    public static final String MIMETYPE_AIRI = "application/vnd.adobe.air-application-intermediate-package+zip";
    public static final String MIMETYPE_ANE = "application/vnd.adobe.air-native-extension-package+zip";
    public static final String MIMETYPE_AIRN = "application/vnd.adobe.air-native-application-installer-package+zip";

    // standard entry paths within the AIR file
    public static final String PATH_APP_DESCRIPTOR = "META-INF/AIR/application.xml";
    public static final String PATH_HASH = "META-INF/AIR/hash";
    public static final String PATH_DEBUG = "META-INF/AIR/debug";
    public static final String PATH_AIR = "META-INF/AIR";
    public static final String PATH_ANE = "META-INF/ANE";
    /**
     * Resolves to META-INF/ANE/extension.xml, built from PATH_ANE so both stay in step.
     */
    public static final String PATH_EXTENSION_DESCRIPTOR = PATH_ANE + "/extension.xml";

    /**
     * Accepted in three places: among device operation options, right after the first input in
     * parseInput, and among file arguments in parseFileAndPathArguments; each passes the directory
     * on for SDK lookup.
     */
    public static final String ARG_PLATFORM_SDK = "-platformsdk";
    public static final String ARG_PLATFORM_OPTIONS = "-platformoptions";

    private static final String ARG_PACKAGE = "-package";
    private static final String ARG_TARGET = "-target";
    private static final String ARG_VERSION = "-version";
    private static final String ARG_CONNECT = "-connect";
    private static final String ARG_EXTDIR = "-extdir";
    private static final String ARG_PLATFORM = "-platform";
    private static final String ARG_SWC = "-swc";

    // exit codes
    public static final int ERROR_UNKNOWN = 5;
    /**
     * Exit codes returned from run. Besides these, run uses 8 for certificate validity errors and
     * 9 for other security errors, and parseOutput and parseMigrate use 6 for unwritable output or
     * I/O errors.
     */
    public static final int ERROR_TIMESTAMP_GEN = 10;
    public static final int ERROR_CERTIFICATE_GEN = 11;
    public static final int ERROR_INVALID_INPUT = 12;
    public static final int ERROR_MISSING_DEVICE_SDK = 13;
    public static final int ERROR_DEVICE_ERROR = 14;
    public static final int ERROR_NO_DEVICES = 15;
    public static final int ERROR_MISSING_GPL_COMPONENTS = 16;
    public static final int ERROR_DEVICE_PACKAGING_TOOL_FAILED = 17;

    // usage strings
    private static final String COPYRIGHT_VERSION_STRING = "Version {0}";

    // file extensions
    private static final String FILE_EXT_AIR = "air";
    private static final String FILE_EXT_AIRI = "airi";
    private static final String FILE_EXT_AIRN = "airn";
    private static final String FILE_EXT_EXE = "exe";
    private static final String FILE_EXT_DMG = "dmg";
    private static final String FILE_EXT_RPM = "rpm";
    private static final String FILE_EXT_DEB = "deb";
    private static final String FILE_EXT_APK = "apk";
    private static final String FILE_EXT_ANE = "ane";
    private static final String FILE_EXT_IPA = "ipa";
    private static final String FILE_EXT_APP = "app";
    private static final String FILE_EXT_NONE = "";

    private static final String ARG_PREPARE = "-prepare";
    private static final String ARG_SIGN = "-sign";
    private static final String ARG_MIGRATE = "-migrate";
    private static final String ARG_CERT = "-certificate";
    private static final String ARG_CHECK_PASS = "-checkstore";
    /**
     * Accepted only for AIR-family targets and ANE; see parseUndocumentedParam.
     */
    private static final String ARG_NO_VALIDATE = "-Xnovalidate";
    private static final String ARG_NO_ANE_VALIDATE = "-XnoAneValidate";
    private static final String ARG_RUNTIME = "-Xruntime";
    private static final String ARG_ARCH = "-arch";
    private static final String ARG_LISTEN = "-listen";
    /**
     * native and bundle are -target values, not flags, and are resolved per host OS in
     * Target.getTargetFromArg.
     */
    private static final String ARG_NATIVE = "native";
    private static final String ARG_BUNDLE = "bundle";
    private static final String ARG_SHELL = "-Xshell";
    private static final String ARG_AIR_DOWNLOAD_URL = "-airDownloadURL";
    private static final String ARG_SAMPLER = "-sampler";
    private static final String ARG_HIDE_ANE_SYMBOLS = "-hideAneLibSymbols";
    private static final String ARG_USE_LEGACY_AOT = "-useLegacyAOT";
    /**
     * Compared case-insensitively by parseAneLinkOptions and parseAOTModeOption, so YES and No
     * also work.
     */
    private static final String ARG_VALUE_YES = "yes";
    private static final String ARG_VALUE_NO = "no";

    // device operations
    public static final String ARG_INSTALLAPP = "-installApp";
    public static final String ARG_INSTALLRUNTIME = "-installRuntime";
    public static final String ARG_UNINSTALLAPP = "-uninstallApp";
    public static final String ARG_UNINSTALLRUNTIME = "-uninstallRuntime";
    public static final String ARG_LAUNCHAPP = "-launchApp";
    public static final String ARG_APPVERSION = "-appVersion";
    public static final String ARG_RUNTIMEVERSION = "-runtimeVersion";
    public static final String ARG_DEVICE = "-device";
    public static final String ARG_LISTDEVICES = "-devices";
    public static final String ARG_APPID = "-appid";
    public static final String ARG_PORT = "-debuggerPort";

    // undocumented IPA options
    private static final String ARG_OPT_0 = "-XO0";
    private static final String ARG_OPT_1 = "-XO1";
    private static final String ARG_OPT_2 = "-XO2";
    private static final String ARG_OPT_3 = "-XO3";
    private static final String ARG_INLINE = "-Xinline";
    private static final String ARG_COMPRESSSWF = "-XcompressSWF";
    private static final String ARG_VERBOSE = "-Xverbose";
    private static final String ARG_NOSTRIP = "-Xnostrip";
    private static final String ARG_DEBUG_RUNTIME = "-Xdebugruntime";
    private static final String ARG_DEBUG_BUILTINS = "-Xdebugbuiltins";
    private static final String ARG_USE_INTERPRETER = "-Xuseinterpreter";
    private static final String ARG_AOT_SDK = "-Xsdk";
    private static final String ARG_AOT_SDKLOC = "-Xsdklocation";
    private static final String ARG_DRY_RUN = "-Xdryrun";
    private static final String ARG_RENDERING_DIAG = "-renderingdiagnostics";
    private static final String ARG_OUTPUT_DIR = "-Xoutput";
    public static final String ARG_LINKER = "-Xlinker";
    private static final String ARG_TIMEOUT = "-Xtimeout";
    private static final String ARG_DEBUG = "-Xdebug";
    private static final String ARG_ENABLE_SSC = "-XenableSSC";
    private static final String ARG_SPLITLIMIT = "-Xmodulesplitlimit";
    private static final String ARG_POOLSIZE = "-Xpoolsize";
    /**
     * Also searched for in the raw argv by relaunchForIPAIfNecessary, so its presence anywhere
     * decides whether the child JVM gets -d32.
     */
    private static final String ARG_32 = "-X32";
    private static final String ARG_AOT_XSS = "-XstackSize";
    private static final String ARG_AOT_PERFLOG = "-Xaotperflog";
    private static final String ARG_GENERATE_DSYM = "-XgenDSYM";
    private static final String ARG_XPLATFORM_SDK = "-Xplatformsdk";
    /**
     * Counts as a signing option only for IPA targets; see signingOptionNext and
     * cacheSigningOption.
     */
    private static final String ARG_PROVISIONING_PROFILE = "-provisioning-profile";

    ///
    /// nested classes
    ///

    /**
     * Inner type for each allowed target build
     */
    static class Target
    {
        /**
         * The second argument marks the AIR-family targets (air, airi, airn), which accept
         * -Xnovalidate. The constructor is private, so these constants are the only instances and
         * the == comparisons used throughout the file are exact.
         */
        public static final Target AIR = new Target("air", true);
        public static final Target AIRI = new Target("airi", true);
        public static final Target AIRN = new Target("airn", true);
        public static final Target EXE = new Target("exe", false);
        public static final Target DMG = new Target("dmg", false);
        public static final Target RPM = new Target("rpm", false);
        public static final Target DEB = new Target("deb", false);
        public static final Target APK = new Target("apk", false);
        public static final Target ANE = new Target("ane", false);
        public static final Target IPA = new Target("ipa", false);
        public static final Target APP_BUNDLE = new Target("app", false);
        /**
         * Has an empty extension, so getFileExtension returns an empty string for Windows bundle
         * output.
         */
        public static final Target WIN_BUNDLE = new Target("", false);

        /**
         * Raw -target values with which -connect is allowed. They are compared as typed, so
         * -connect with apk or ipa-test is refused.
         */
        private static final String[] CONNECT_TARGETS = {
            "apk-debug",
            "ipa-debug",
            "ipa-debug-interpreter",
            "ipa-debug-interpreter-simulator"
        };

        /**
         * Picks the Linux native installer format by probing the package managers. Both rpm -q rpm
         * and dpkg -l dpkg are run, and an exit status of 0 means that tool is installed. RPM wins
         * whenever rpm succeeds, even if dpkg also succeeds. A process that cannot start or is
         * interrupted counts as status 1, and if neither probe succeeds null is returned, which
         * detectTarget reports as an unknown target.
         */
        private static Target getLinuxTarget() {
            /* First check if rpm is installed on the system
            by firing rpm query command and checking the status */
            int rpmStatus, debStatus;
            try
            {
                Process rpm = new ProcessBuilder("rpm", "-q", "rpm").start();
                Utils.consumeOutput(rpm);
                rpmStatus = rpm.waitFor();
            }
            catch (IOException ex)
            {
                rpmStatus = 1;
            }
            catch (InterruptedException ex)
            {
                rpmStatus = 1;
            }
            // Now check for deb
            try
            {
                Process dpkg = new ProcessBuilder("dpkg", "-l", "dpkg").start();
                Utils.consumeOutput(dpkg);
                debStatus = dpkg.waitFor();
            }
            catch (IOException ex)
            {
                debStatus = 1;
            }
            catch (InterruptedException ex)
            {
                debStatus = 1;
            }

            if ( rpmStatus == 0 ) // rpm query succeeded
                return  Target.RPM;
            else if ( debStatus == 0)
                return Target.DEB;
            else
                return null;

        }

        /**
         * Maps a -target value to its Target, case-sensitively. Several configurations share one
         * Target, e.g. apk-debug and apk-captive-runtime both give APK, while the exact text is
         * kept separately in m_targetValue. native and bundle depend on os.name: native gives EXE
         * on Windows, DMG on Mac and the probed RPM or DEB on Linux, and bundle throws on Linux.
         * An unknown value or host returns null.
         */
        public static Target getTargetFromArg(String arg) throws UsageError {
            if ("air".equals(arg)) return AIR;
            if ("airi".equals(arg)) return AIRI;
            if ("airn".equals(arg)) return AIRN;

            if ("apk-debug".equals(arg) ||
                "apk".equals(arg) ||
                "apk-emulator".equals(arg) ||
                "apk-captive-runtime".equals(arg))
                return APK;

            if ("ipa-test".equals(arg) ||
                "ipa-debug".equals(arg) ||
                "ipa-ad-hoc".equals(arg) ||
                "ipa-app-store".equals(arg) ||
                "ipa-test-interpreter".equals(arg) ||
                "ipa-debug-interpreter".equals(arg) ||
                "ipa-test-interpreter-simulator".equals(arg) ||
                "ipa-debug-interpreter-simulator".equals(arg))
                return IPA;

            if ("ane".equals(arg)) return ANE;

            if ( ARG_NATIVE.equals(arg) ) {
                // os.name is matched by substring, and the Windows check runs first.
                if ( System.getProperty("os.name").indexOf("Windows") != -1 )
                    return EXE;
                else if ( System.getProperty("os.name").indexOf("Mac") != -1 )
                    return DMG;
                else if ( System.getProperty("os.name").indexOf("Linux") != -1 )
                    return getLinuxTarget();
            }

            if ( ARG_BUNDLE.equals(arg))
            {
                if ( System.getProperty("os.name").indexOf("Mac") != -1 ) {
                    return APP_BUNDLE;
                }
                else if ( System.getProperty("os.name").indexOf("Windows") != -1 ) {
                    return WIN_BUNDLE;
                }
                else if ( System.getProperty("os.name").indexOf("Linux") != -1 ) {
                    throw new UsageError("-target bundle is not supported on this platform");
                }
            }
            return null;
        }

        /**
         * False only for apk and ipa; cacheSigningOption uses it to reject -tsa for those targets.
         */
        public Boolean supportsTimestamps() {
            return !m_fileExtension.equals("apk") && !m_fileExtension.equals("ipa");
        }

        public static Boolean supportsConnect (String target) {
            return Arrays.asList(CONNECT_TARGETS).contains(target);
        }

        /**
         * Joins CONNECT_TARGETS with " and ", giving a message that ends in "-target apk-debug and
         * ipa-debug and ipa-debug-interpreter and ipa-debug-interpreter-simulator".
         */
        public static String  getConnectUsageErrorString() {
            String error = "";

            for (String target : CONNECT_TARGETS) {
                if ( error.length() != 0 )
                    error += " and ";
                error +=  target;
            }

            // use the error string to generate usage error with dynamic target list 
            error = " Option " + ARG_CONNECT + " can be used only with " + ARG_TARGET + " " + error;
            return error;
        }

        /**
         * Returns the extension with a leading dot, e.g. ".apk" for APK, or an empty string for
         * WIN_BUNDLE.
         */
        public String getFileExtension() {
            if (m_fileExtension.length() == 0)
                return "";
            else
                return "." + m_fileExtension;
        }

        public boolean isAIR() {
            return m_isAIR;
        }

        /**
         * Creates the packager for this target. arch becomes an Android platform name (armv7 gives
         * Android-ARM, x86 gives Android-x86, anything else gives null), and only APKPackager
         * receives it. AIR and AIRI share AIRPackager. Every existing constant has a branch, so
         * the trailing assert and null return are not reached for them.
         */
        public ADTPackager newPackager(String arch) {
            String platform = null;

            if (arch.equals("armv7"))
                platform = "Android-ARM";
            else if (arch.equals("x86"))
                platform = "Android-x86";

            if (this == AIR || this == AIRI) return new AIRPackager();
            if (this == AIRN) return new AIRNPackager();
            if (this == DMG) return new DMGPackager();
            if (this == EXE) return new EXEPackager();
            if (this == RPM) return new RPMPackager();
            if (this == DEB) return new DEBPackager();
            if (this == APK) return new APKPackager(platform);
            if (this == ANE) return new ANEPackager();
            if (this == IPA) return new IPAPackager();
            if (this == APP_BUNDLE) return new AppBundlePackager();
            if (this == WIN_BUNDLE) return new WinBundlePackager();

            assert(false);
            return null;
        }

        ///
        /// private constructor
        ///
        private Target(String extension, boolean isAIR) {
            m_fileExtension = extension;
            m_isAIR = isAIR;
        }

        ///
        /// fields
        ///
        private String m_fileExtension;
        private boolean m_isAIR;
    }

    ///
    /// private helpers to modify output of shell commands
    ///

    private class PasswordScanningOutputStream extends OutputStream {
        /**
         * Echoes a child process's output to out and answers password prompts. When the text seen
         * on the current line ends with "password: ", a password is read with readPassword and
         * written, followed by the line separator, to passwordReturn; relaunchForIPAIfNecessary
         * passes the child's standard input there. The stream starts with no partial line.
         */
        public PasswordScanningOutputStream(OutputStream out, OutputStream passwordReturn) throws UnsupportedEncodingException {
            _out = out;
            _passwordReturn = passwordReturn;
            _lastPartialLine = "";
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            // Output is echoed before scanning, so the user sees the prompt before the password is
            // read.
            _out.write(b, off, len);

            // Accumulate the output seen so far on the current line, so that a
            // password prompt split over several writes is still recognized.

            String joinedString = _lastPartialLine + new String(b, off, len, "UTF-8");

            // The match needs the exact suffix including the trailing space, so a prompt followed
            // by a newline in the same write is not answered.
            if (joinedString.endsWith("password: ")) {
                try {
                    // If the last line looked like the string we use for asking for a password,
                    // read the password.
                        _passwordReturn.write((readPassword("") +
                            System.getProperty("line.separator")).getBytes("UTF-8"));
                        // Flushes so the child receives the password immediately rather than after
                        // a later buffered write.
                        _passwordReturn.flush();
                        // Clears the carried text so the next prompt is matched on fresh output.
                        _lastPartialLine = "";
                } catch (UsageError e) {
                    // A usage error while reading the password prints usage and ends this process
                    // with the error's exit code.
                    System.err.println(e.getMessage());
                    printUsage();
                    System.exit(e.getExitCode());
                }
            } else {
                // It isn't a password prompt, so split the string by lines and keep the last
                // partial line around for comparisons later.
                String[] lines = joinedString.split("\n");

                // String.split drops trailing empty strings, so text ending in a newline keeps its
                // last full line, e.g. "a\nb\n" leaves "b", and "\n" alone yields an empty array
                // and "". Text with no newline is carried over whole and joined with the next
                // write.
                _lastPartialLine = lines.length > 0 ? lines[lines.length - 1] : "";
            }
        }

        @Override
        public void write(int b) throws IOException
        {
            // Single-byte writes are rejected; only the array form echoes and scans for prompts.
            throw new UnsupportedOperationException();
        }

        private OutputStream _out;
        private OutputStream _passwordReturn;
        private String _lastPartialLine;
    }

    /**
     * Relaunches ADT in a child JVM with explicit heap settings (and -d32 when
     * a 32-bit build is forced on a 64-bit Mac JVM) unless the current JVM already
     * has them. The given command line arguments are passed on unchanged and the
     * process exits with the child's exit code.
     */
    private void relaunchForIPAIfNecessary(String argv[]) {
        // The three need flags decide whether a relaunch happens at all. If -Xms and -Xmx are
        // already present and no 32-bit mode is forced, the method returns and this process
        // continues. The child always gets both heap flags, so its own call skips the heap branch
        // and only the -X32 check could lead to another launch.
        boolean needXmsFlag = true;
        boolean needXmxFlag = true;
        boolean need32BitFlag = false;
        boolean force32Bit = false;
        // The JVM counts as 64-bit when java.vm.name contains "64".
        boolean is64BitJVM = System.getProperty("java.vm.name").contains("64");

        // examine options to see if this is a 32-bit build
        if (is64BitJVM) {
            // Scans the raw argv, so -X32 counts wherever it appears, even before the Arguments
            // cursor reaches it.
            for (int i = 0; i < argv.length; i++) {
                if (argv[i].equals(ARG_32)) {
                    force32Bit = true;
                    break;
                }
            }
            if (force32Bit) {
                // only OS X supports this flag
                if (System.getProperty("os.name").indexOf("Mac") != -1) {
                    need32BitFlag = true;
                }
                else {
                    System.err.println("ADT does not support " + ARG_32 + " flag for this JVM");
                    // On a 64-bit JVM outside Mac, -X32 ends the process with ERROR_UNKNOWN before
                    // anything is packaged.
                    System.exit(ERROR_UNKNOWN);
                }
            }
        }

        // see if the heap min/max were already given to this JVM
        for (String vmArg : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
            if (vmArg.startsWith("-Xms"))
                needXmsFlag = false;
            if (vmArg.startsWith("-Xmx"))
                needXmxFlag = false;
        }
        
        if (needXmsFlag || needXmxFlag || need32BitFlag) {
            List<String> newArgs = new ArrayList<String>();
            // The child always starts with a 32 MB initial heap.
            long minHeap = 32l;
            long maxHeap;
            
            newArgs.add("java");
            
            // enable asserts in verbose mode so we can validate our own code
            if (getIPAPackager().getVerbose() > 1) {
                newArgs.add("-ea");
            }

            if (needXmxFlag) {
                // 64-bit JVMs get 1024MB, 32-bit ones get 32MB
                if (need32BitFlag || !is64BitJVM) {
                    maxHeap = 32l;
                }
                else {
                    maxHeap = 1024l;
                }
            }
            else {
                // we've seen the heap arguments, so just pass along the max
                maxHeap = Runtime.getRuntime().maxMemory();
                // convert bytes to MB
                maxHeap /= (1024 * 1024);
            }

            if (need32BitFlag) {
                newArgs.add("-d32");
            }

            // never pass a max heap below the min heap
            if (maxHeap < minHeap) {
                maxHeap = minHeap;
            }

            if (getIPAPackager().getVerbose() > 0) {
                System.out.println("min, max heap = " + minHeap + " , " + maxHeap);
            }
            
            // JVM options must come before -jar; everything after the jar path reaches ADT as its
            // own arguments.
            newArgs.addAll(java.util.Arrays.asList(new String[] {"-Xms" + minHeap + "m",
                                                                "-Xmx" + maxHeap + "m",
                                                                "-jar"}));
            try {
                String jarFile = Utils.getJarFile().getAbsolutePath();
                // The relaunch runs the tool with -jar, so it stops with ERROR_UNKNOWN when the
                // located file is not a jar.
                if (!jarFile.endsWith("jar")) {
                    System.err.println("Unable to locate ADT.jar, must relaunch with -Xms32m -Xmx32m");
                    System.exit(ERROR_UNKNOWN);
                }
                newArgs.add(jarFile);
            }
            catch (IOException e) {
                System.err.println("Error while reinvoking");
                e.printStackTrace();
                System.exit(ERROR_UNKNOWN);
            }
            // The original argv is passed on unchanged, including the subcommand and any -X32.
            newArgs.addAll(java.util.Arrays.asList(argv));
            try {
                Process child = Utils.execSafely(null, newArgs);
                // The child's stdout goes through PasswordScanningOutputStream, so password
                // prompts the child prints are answered here with readPassword; its stderr is
                // copied as is.
                new com.adobe.ucf.Utils.OutputEater(child.getInputStream(), new PasswordScanningOutputStream(System.out, child.getOutputStream())).start();
                new com.adobe.ucf.Utils.OutputEater(child.getErrorStream(), System.err).start();
                try {
                    child.waitFor();
                } catch (InterruptedException e) {
                    System.err.println("Error while reinvoking");
                    e.printStackTrace();
                    System.exit(ERROR_UNKNOWN);
                }
                // When a relaunch happens the parent never returns from this method: it exits with
                // the child's status, and the child does the real work.
                System.exit(child.exitValue());
            } catch (IOException e) {
                System.err.println("Error while reinvoking");
                e.printStackTrace();
                System.exit(ERROR_UNKNOWN);
            }
        }
    }

    ///
    /// the main packaging
    ///

    private int run(String[] argv)
    {
        // m_argv keeps the raw arguments for a possible relaunch, while args is the cursor the
        // parse methods consume.
        m_argv = argv;
        args = new Arguments(argv);

        try
        {
            // Every subcommand runs inside this call. The exit code stays 0 unless a handler below
            // or the -Xshell path sets it.
            parseArgsAndGo();

        } catch (UsageError e1)
        {
            System.err.println(e1.getMessage());
            printUsage();
            m_exitCode = e1.getExitCode();

        } catch (CertificateNotYetValidException e)
        {
            // Both certificate-validity exceptions are subclasses of GeneralSecurityException, so
            // they must be caught before it to get exit code 8 instead of 9.
            System.err.println(e.getMessage());
            m_exitCode = 8;
            
        } catch (CertificateExpiredException e)
        {
            System.err.println(e.getMessage());
            m_exitCode = 8;
            
        } catch (GeneralSecurityException e)
        {
            System.err.println( e.getMessage());
            m_exitCode = 9;

        } catch (TimestampException e)
        {
            System.err.println( e.getMessage());
            m_exitCode = ERROR_TIMESTAMP_GEN;

        } catch (CertificateCreationException e)
        {
            System.err.println( e.getMessage());
            m_exitCode = ERROR_CERTIFICATE_GEN;
        
        } catch (SDKDamagedException e)
        {
            System.err.println( e.getMessage());
            m_exitCode = e.getExitCode();
        } catch (DescriptorValidationException e) {
            // Descriptor validation messages go to standard output, unlike the other errors.
            System.out.println(e.getMessage());
            m_exitCode = ERROR_INVALID_INPUT;
        } catch (InvalidInputException e) {
            System.err.println(e.getMessage());
            m_exitCode = ERROR_INVALID_INPUT;
        } catch (ADTException e) {
            System.err.println(e.getMessage());
            m_exitCode = e.getExitCode();
        } catch (Exception e) {
            // Any other exception ends up here with ERROR_UNKNOWN and a stack trace. This includes
            // a ClassCastException from a packager getter that does not match the target.
            System.err.println("unexpected failure: " +  e.getMessage());
            e.printStackTrace();
            m_exitCode = ERROR_UNKNOWN;
        } finally {
            // if an exception is thrown during packaging, the packager
            // could still hold source file handles, so always close it
            if (m_packager != null) {
                m_packager.close();
            }
        }

        return m_exitCode;
    }

    public static void main( String[] args )
    {
        // The code returned by run becomes the process status; a relaunch exits earlier from
        // inside run.
        ADT adt = new ADT();
        int result = adt.run(args);
        System.exit(result);
    }

    public String getExecutableName()
    {
        return "adt";
    }

    ///
    /// usage
    ///

    @Override
    protected void printUsage()
    {
        // the usage message is written to std err, without the copyright notice

        System.err.println("usage:");

        System.err.println("  adt -checkstore SIGNING_OPTIONS");
        System.err.println("  adt -certificate -cn <name> ( -ou <org-unit> )? ( -o <org-name> )? ( -c <country> )? ( -validityPeriod <years> )? ( 1024-RSA | 2048-RSA ) <pfx-file> <password>");
        System.err.println("  adt -help");
        System.err.println("  adt -migrate SIGNING_OPTIONS ( <air-file-in> | <airn-file-in> ) <output-file>");
        System.err.println("  adt -package SIGNING_OPTIONS ( -target air )? <output-package> ( <app-desc> FILE_OPTIONS | <input-package> )");
        System.err.println("  adt -package SIGNING_OPTIONS -target airn <output-package> ( <app-desc> FILE-AND-PATH-OPTIONS | <input-package> )");
        System.err.println("  adt -package -target ( apk | apk-debug | apk-emulator | apk-captive-runtime ) ( CONNECT_OPTIONS? | LISTEN_OPTIONS? ) ( -airDownloadURL <url> )? ( ARCH_OPTIONS )? SIGNING_OPTIONS <output-package> ( <app-desc> PLATFORM-SDK-OPTION? FILE-AND-PATH-OPTIONS | <input-package> PLATFORM-SDK-OPTION? )");
        System.err.println("  adt -package -target ( ipa-test | ipa-debug | ipa-app-store | ipa-ad-hoc | ipa-test-interpreter | ipa-debug-interpreter | ipa-test-interpreter-simulator | ipa-debug-interpreter-simulator ) ( CONNECT_OPTIONS? | LISTEN_OPTIONS? ) ( -sampler )? ANE_LINK_OPTIONS? AOT_MODE_OPTIONS? SIGNING_OPTIONS <output-package> ( <app-desc> PLATFORM-SDK-OPTION? FILE-AND-PATH-OPTIONS | <input-package> PLATFORM-SDK-OPTION? )");
        System.err.println("  adt -package SIGNING_OPTIONS? -target native SIGNING_OPTIONS? <output-package> ( <app-desc> FILE-AND-PATH-OPTIONS | <input-package> )");
        System.err.println("  adt -package SIGNING_OPTIONS? -migrate SIGNING_OPTIONS -target native SIGNING_OPTIONS? <output-package> <app-desc> FILE_OPTIONS PATH-OPTION");
        System.err.println("  adt -package SIGNING_OPTIONS? -target bundle SIGNING_OPTIONS? <output-package> ( <app-desc> FILE-AND-PATH-OPTIONS | <input-package> )");
        System.err.println("  adt -package SIGNING_OPTIONS? -target ane <output-package> <ext-desc> ANE_OPTIONS");
        System.err.println("  adt -prepare <airi-file> <app-desc> FILE_AND_PATH_OPTIONS");
        System.err.println("  adt -sign SIGNING_OPTIONS ( -target ( air | airn | ane ) )? ( <airi-file> | <unsigned-ane-file> ) <output-file>");
        System.err.println("  adt -devices          PLATFORM-OPTION PLATFORM-SDK-OPTION? ");
        System.err.println("  adt -installRuntime   PLATFORM-OPTION PLATFORM-SDK-OPTION? DEVICE-OPTION? ( -package <apk-file> )?");
        System.err.println("  adt -installApp       PLATFORM-OPTION PLATFORM-SDK-OPTION? DEVICE-OPTION? -package <apk-file | ipa-file>");
        System.err.println("  adt -uninstallRuntime PLATFORM-OPTION PLATFORM-SDK-OPTION? DEVICE-OPTION?");
        System.err.println("  adt -uninstallApp     PLATFORM-OPTION PLATFORM-SDK-OPTION? DEVICE-OPTION? -appid <app-id>");
        System.err.println("  adt -launchApp        { PLATFORM-OPTION PLATFORM-SDK-OPTION? DEVICE-OPTION? ( -debuggerPort port )? -appid <app-id> }");
        System.err.println("  adt -runtimeVersion   PLATFORM-OPTION PLATFORM-SDK-OPTION? DEVICE-OPTION?");
        System.err.println("  adt -appVersion       PLATFORM-OPTION PLATFORM-SDK-OPTION? DEVICE-OPTION? -appid <app-id>");
	System.err.println("  adt -version");
	System.err.println();
        System.err.println("SIGNING_OPTIONS      : -storetype <type> ( -keystore <store> )? ( -storepass <pass> )? ( -alias <aliasName> )? ( -keypass <pass> )? ( -providerName <name> )? ( -tsa <url> )? ( -provisioning-profile <profile> )?");
        System.err.println("FILE_OPTIONS         : <fileOrDir>* ( ( -C <dir> <fileOrDir>+ ) | ( -e < file> <path> ) )*");
        System.err.println("ARCH_OPTIONS      \t  : -arch (armv7 | x86)");
        System.err.println("CONNECT_OPTIONS      : -connect <host>");
        System.err.println("LISTEN_OPTIONS       : -listen <port>");
        System.err.println("ANE_LINK_OPTIONS     : -hideAneLibSymbols ( yes | no )");
        System.err.println("ANE_OPTIONS          : -swc <swc> ( -platform <name> (-platformoptions < file>)? <fileOrDir>* ( -C <dir> <fileOrDir>+ )* )*");
        System.err.println("FILE-AND-PATH-OPTIONS: ( PATH-OPTION | FILE-OPTIONS ) FILE-AND-PATH-OPTIONS?");
        System.err.println("PATH-OPTION          : -extdir <dir>");
        System.err.println("PLATFORM-OPTION      : -platform (android | ios)");
        System.err.println("PLATFORM-SDK-OPTION  : -platformsdk <platform-sdk-home-dir>");
        System.err.println("DEVICE-OPTION        : -device ( deviceID | ios-simulator )");
        System.err.println("AOT_MODE_OPTIONS     : -useLegacyAOT ( yes | no )");

    }

    private void printCopyrightNotice() {
        // Formats the SDK version into "Version {0}" with MessageFormat and writes the notice to
        // standard error. It is called only when no arguments were given.
        MessageFormat mf = new MessageFormat(COPYRIGHT_VERSION_STRING);
        String version = mf.format( new Object[] { SDK.getVersion() } );

        System.err.println("Adobe (R) AIR (R) Developer Tool (ADT)");
        System.err.println(version);
        System.err.println("Copyright (c) 2008-2014 Adobe Systems Incorporated. All rights reserved.\n");
    }

    private void parseVersion() throws UsageError {
        // Consumes -version and prints only the SDK version on standard output; any arguments
        // after it are left unread.
        args.accept("-version");
        System.out.println( SDK.getVersion() );
    }

    ///
    /// main options parsing
    ///
    private void parseArgsAndGo() throws InvalidInputException, UsageError, GeneralSecurityException, IOException, SDKDamagedException {
        if (!args.peek()) {
            printCopyrightNotice();
            throw new UsageError("No arguments were found");
        }
        if (args.peek("-help"))
        {
            parseUsage();

        } else if (args.peek(ARG_PACKAGE))
        {
            // Parsing only configures the packager; the package is written afterwards by
            // createPackage.
            parsePackage();
            getPackager().createPackage();

        } else if (args.peek(ARG_VERSION))
        {
            parseVersion();
            
        } else if (args.peek(ARG_PREPARE))
        {
            // -prepare writes an unsigned intermediate through createIntermediate instead of
            // createPackage.
            parsePrepare();
            getPackager().createIntermediate();

        } else if (args.peek(ARG_SIGN))
        {
            parseSign();
            getPackager().createPackage();
        } else if (args.peek(ARG_MIGRATE))
        {
            parseMigrate();

        } else if (args.peek(ARG_CHECK_PASS))
        {
            parseCheckPass();
            
        } else if (args.peek(ARG_CERT)) 
        {
            // The creator must exist before parseCertificate fills it in, and create runs only if
            // parsing succeeds.
            m_creator = new CertificateCreator();
            parseCertificate();
            m_creator.create();
            
        } else if (args.acceptEquals(ARG_SHELL))
        {
            // internal simple shell app target
            m_target = Target.IPA;

            // acceptEquals consumed -Xshell from the cursor, but m_argv still contains it, so a
            // relaunched child takes this branch again.
            relaunchForIPAIfNecessary(m_argv);

            // if the user gave any of the "normal" build flags, they still will be honored
            while(parseUndocumentedParam()) { }

            parseAOTModeOption();

            while (args.peek())
            {
                // Every remaining argument is taken as an extra ABC file, so options must come
                // before the first file.
                getIPAPackager().addExtraABC(args.accept());
            }
            try {
                // The shell app is always built with the ipa-test configuration and written to
                // m_output, which is the current directory unless -Xoutput was given.
                getIPAPackager().setPackageConfiguration("ipa-test");
                getIPAPackager().setOutput(m_output);
                getIPAPackager().compileShellApp();
            } catch (Exception e) {
                System.err.println("compile failure: " + e.getMessage());
                e.printStackTrace();
                // Failures are reported here rather than thrown to run, so the packager's exit
                // code is kept and run returns it normally.
                m_exitCode = (e instanceof ADTException) ? ((ADTException) e).getExitCode() : ERROR_UNKNOWN;
            }
        } else if (!parsePlatformOperationArgs())
        {
            // Reached when the first argument is neither a subcommand nor a device operation; the
            // offending argument is consumed into the message.
            throw new UsageError("unexpected argument " + args.accept());
        }
    }

    ///
    /// individual commands
    ///

    private void parseOutput(ISigner p, String fileExtension) throws UsageError
    {
        // The next argument names the output and is passed to Utils.getFileWithExtension together
        // with the target's extension. Both I/O failures map to exit code 6, with
        // FileNotFoundException reported as an unwritable directory.
        try {
            p.setOutput(Utils.getFileWithExtension(args.accept(), fileExtension));
        } catch (FileNotFoundException ex) {
            throw new UsageError("output directory is not writable", 6);
        } catch (IOException ex) {
            throw new UsageError("output file is not writable", 6);
        }
    }

    private void parsePackage() throws UsageError
    {
        // AIR is the default when no -target appears. detectTarget and detectNEApp scan the whole
        // command line and reset the cursor, so the packager type is known before any option
        // touches it. The calls below consume options strictly in this order, and each only peeks
        // at the current argument, so an option given out of order is not recognized at its
        // position.
        m_target = Target.AIR;
        detectTarget();
        detectNEApp();
        args.accept(ARG_PACKAGE);
        parseUndocumentedParams();
        parseAppSigningOptions();
        parseNEAppMigrateOptions();
        parseTarget();
        boolean isConnect = parseConnectOptions();
        boolean isListen = parseListenOptions();
        parseSamplerEnabled();
        parseAneLinkOptions();
        parseAOTModeOption();
        parseAIRDownloadURLOption();
        // Both flags are parsed first, so the conflict is reported only after each has been
        // accepted.
        if (isConnect && isListen) {
            throw new UsageError(ARG_CONNECT + " and " + ARG_LISTEN + " can't be used together.");
        }
        // detectArch already validated -arch; here its tokens are only consumed in place.
        parseArchOptions();
        
        parseNativeSigningOptions();
        // The output name follows all options, and the first input follows the output.
        parseOutput(getPackager(), m_target.getFileExtension());    
        parseInput();
    }

    private void detectTarget() throws UsageError
    {
        // seek finds -target anywhere on the command line. The reset at the end returns the cursor
        // to the start, and parseTarget or parseSign later consume the same tokens in place.
        if ( args.seek(ARG_TARGET) )
        {
            args.accept(ARG_TARGET);
            m_targetValue = args.accept();
            // apk-emulator is rewritten before it is stored, so the packager configuration and all
            // later checks see apk.
            if("apk-emulator".equals(m_targetValue)) {
                  m_targetValue = "apk"; 
                  // apk-emulator is treated as apk
            } 
            m_target = Target.getTargetFromArg(m_targetValue);

            // Must run before anything calls getPackager, because an APK packager is built with
            // the platform derived from m_arch.
            detectArch();

            if (m_target == Target.IPA) {
                // When a relaunch occurs, the parent exits inside this call and the child repeats
                // the whole parse.
                relaunchForIPAIfNecessary(m_argv);
            }
            
            // airi is rejected because only -prepare produces intermediates. A null target covers
            // unknown values and hosts with no native format.
            if (m_target == null || m_target == Target.AIRI) {
                throw new UsageError("Unknown package target " + m_targetValue);
            }

            if (m_target == Target.APK || m_target == Target.IPA) {
                // The exact configuration text, such as ipa-ad-hoc, goes to the packager; this
                // first getAppPackager call is what creates the packager.
                getAppPackager().setPackageConfiguration(m_targetValue);
            }

            if (m_targetValue.equals("ipa-test-interpreter") || m_targetValue.equals("ipa-debug-interpreter") || m_targetValue.equals("ipa-test-interpreter-simulator") || m_targetValue.equals("ipa-debug-interpreter-simulator"))
            {
               getIPAPackager().setUseInterpreter(true);
            }
            if(m_targetValue.equals("ipa-test-interpreter-simulator") || m_targetValue.equals("ipa-debug-interpreter-simulator"))
            {
               // Simulator configurations, which are also interpreter configurations, additionally
               // switch the build target to x86-simulator-air.
               getIPAPackager().setTarget("x86-simulator-air");
            }
        }
        args.reset();
    }

    private void detectNEApp()
    {
        // Marks the application as using native extensions when -extdir appears anywhere;
        // parseNEAppMigrateOptions requires this before it allows migration signing.
        m_NEApp = args.seek("-extdir");
        args.reset();
    }

    /**
     * Runs xcodebuild -version, takes the first output line that contains Xcode, and reads the
     * major number of its first dotted version. Example: Xcode 4.6.3 gives 4 and returns true,
     * while Xcode 5.1 returns false. No such line, no version match, or any exception (for
     * instance xcodebuild not found) returns false, which selects the newer simulator bridge.
     */
    private boolean isXcodeVersionLessThanFive() {
      try {

        java.lang.Process p = java.lang.Runtime.getRuntime().exec("xcodebuild -version");
        p.waitFor();
        java.io.BufferedReader reader = new java.io.BufferedReader(new java.io.InputStreamReader(p.getInputStream()));

        String line = "";
        boolean foundXcodeLine = false;
        while ((line = reader.readLine())!= null) {
            if(line.contains("Xcode")){
                foundXcodeLine = true;
                break;
            }
        }
        reader.close();
        if(foundXcodeLine) {
            Pattern versionPattern = Pattern.compile("\\d+\\.\\d+(\\.\\d+)?");
            Matcher m = versionPattern.matcher(line);
        
            if(m.find()) {
                String xcodeVersion = m.group();
                String versionParts[] = xcodeVersion.split("\\.");
                int xcodeMajorVersion = Integer.parseInt(versionParts[0]);
            
                if(xcodeMajorVersion < 5) {
                   return true;
                } else {
                   return false;
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
      }
      catch (Exception e){
        return false;
      }
    }

    /**
     * Handles the device subcommands. It returns false without consuming anything when the first
     * argument is not one of them, which lets parseArgsAndGo report it; otherwise it runs the
     * operation and returns true. Options may appear in any order, each at most once: a repeated
     * option fails its guarded branch and falls into the final else as an invalid argument.
     */
    private boolean parsePlatformOperationArgs() throws InvalidInputException, UsageError, ADTException, FileNotFoundException, IOException, SDKDamagedException {
        if (!args.peek()) {
            return false;
        }

        // next looks at the current argument without consuming it; the operation is accepted only
        // once it is known to be a device operation.
        String operation = args.next();
        if (!operation.equals(ARG_INSTALLAPP) && !operation.equals(ARG_INSTALLRUNTIME) && !operation.equals(ARG_UNINSTALLAPP) && !operation.equals(ARG_UNINSTALLRUNTIME) && !operation.equals(ARG_LAUNCHAPP) && !operation.equals(ARG_LISTDEVICES) && !operation.equals(ARG_APPVERSION) && !operation.equals(ARG_RUNTIMEVERSION) ) {
            return false;
        }
        operation = args.accept();
        String deviceID = null;
        String appid = null;
        String pkg = null;
        String platform = null;
        File sdk = null;
        int portID = -1;
        while(args.peek()) {
            if(platform == null && args.peek(ARG_PLATFORM)) {
                args.accept(ARG_PLATFORM);
                platform = args.accept();

            } else if(deviceID == null && args.peek(ARG_DEVICE)) {
                args.accept(ARG_DEVICE);
                deviceID = args.accept();

            } else if(appid == null && args.peek(ARG_APPID)) {
                // -appid is allowed only for the operations that act on an installed application.
                if(!operation.equals(ARG_UNINSTALLAPP) && !operation.equals(ARG_LAUNCHAPP) && !operation.equals(ARG_APPVERSION) ) {
                    throw new UsageError("Invalid Parameter: " + ARG_APPID);
                }
                args.accept(ARG_APPID);
                appid = args.accept();

            } else if(pkg == null && args.peek(ARG_PACKAGE)){
                    // -package applies only to the two install operations.
                    if(!operation.equals(ARG_INSTALLRUNTIME) && !operation.equals(ARG_INSTALLAPP)) {
                        throw new UsageError("Invalid Parameter: " + ARG_PACKAGE);
                    }
                    args.accept(ARG_PACKAGE);
                    pkg = args.accept();
            } else if(sdk == null && args.peek(ARG_PLATFORM_SDK)) {
                    args.accept(ARG_PLATFORM_SDK);
                    sdk = new File(args.accept());

            } else if (operation.equals(ARG_LAUNCHAPP) && portID == -1 && args.peek(ARG_PORT)) {
                    args.accept(ARG_PORT);
                    portID = parseAndValidatePort();
            } else {
                        throw new UsageError("Invalid argument: " + args.accept());
            }
        }
        
        // Platform names are compared case-insensitively, so Android or IOS also work.
        if(platform == null || !(platform.equalsIgnoreCase("android") || (platform.equalsIgnoreCase("ios")))) {
            throw new UsageError("Unsupported / Missing <platform>");
        }

        if (appid == null && (operation.equals(ARG_UNINSTALLAPP) || operation.equals(ARG_LAUNCHAPP) || operation.equals(ARG_APPVERSION))) {
            throw new UsageError("<app-id> required");
        }

        ADTDeviceOperations platOp = null;
        if(platform.equalsIgnoreCase("android")){
            File adbLocation = null;
            try {
                // AndroidDeviceSDK is built from -platformsdk, which may be null. A failure is an
                // error only when -platformsdk was given; otherwise the bundled adb below is used.
                AndroidDeviceSDK androidSDK = new AndroidDeviceSDK(sdk);
                adbLocation = androidSDK.getADBLocation();
            } catch (Exception e) {
                if (sdk != null)
                    throw new UsageError(ARG_PLATFORM_SDK + " does not point to a valid Android SDK");
            }                
            // Falls back to the adb shipped in the SDK's lib directory (adb.exe on Windows) when
            // no location was found.
            if(adbLocation == null) {
                // Fall back to the adb bundled in the SDK's lib directory.
                String adbPath = null;
                if(System.getProperty("os.name").indexOf("Windows") != -1) {
                    adbPath =  Utils.getSDKLibDir() + File.separator + "android"  + File.separator + "bin" + File.separator +  "adb.exe";
                } else {
                    adbPath =  Utils.getSDKLibDir() + File.separator + "android"  + File.separator + "bin" + File.separator +  "adb";
                }
                adbLocation = new File(adbPath);
            }            
            AndroidDeviceOperations androidOp = new AndroidDeviceOperations();
            androidOp.setDeviceID(deviceID);
            androidOp.setADBLocation(adbLocation);
            platOp = androidOp;
        } else if(platform.equalsIgnoreCase("ios")) {
            // The device id ios-simulator selects simulator operations instead of a physical
            // device.
            if(deviceID != null && deviceID.equalsIgnoreCase("ios-simulator")){
                if(!System.getProperty("os.name").startsWith("Mac")) {
                    throw new UsageError("Simulator operations are only supported on mac.");
                }
                IOSSimulatorOperations iosSimOp = new IOSSimulatorOperations();
               
                String isbPath;
                // Xcode versions below 5 use isb-old. Newer ones use isb and take the simulator
                // device type from the AIR_IOS_SIMULATOR_DEVICE environment variable, which may be
                // unset.
                if(isXcodeVersionLessThanFive()) {
                    isbPath = Utils.getSDKLibDir() + "/aot/bin/isb/isb-old";
                } else {
                    isbPath = Utils.getSDKLibDir() + "/aot/bin/isb/isb";
                    String  deviceType = System.getenv("AIR_IOS_SIMULATOR_DEVICE");
                    iosSimOp.setIOSSimulatorDeviceType(deviceType);
                }
               
                iosSimOp.setSimulatorBridgePath(isbPath);
                // -platformsdk is passed on as the simulator SDK and may be null.
                iosSimOp.setIOSSimulatorSDK(sdk);
                platOp = iosSimOp;
            } else {
                String idbPath = null;
                if(System.getProperty("os.name").indexOf("Windows") != -1) {
                    // Physical iOS devices are driven by the idb tool bundled under the SDK's lib
                    // directory, idb.exe on Windows.
                    idbPath =  Utils.getSDKLibDir() + File.separator + "aot" + File.separator + "bin" + File.separator + "iOSBin" + File.separator + "idb.exe";
                } else {
                    idbPath =  Utils.getSDKLibDir() + File.separator + "aot" + File.separator + "bin" + File.separator + "iOSBin" + File.separator + "idb";                        
                }

                IOSDeviceOperations iosDevOp = new IOSDeviceOperations();
                iosDevOp.setIDBtoolPath(idbPath);
                iosDevOp.setDeviceID(deviceID);
                platOp = iosDevOp;
            }
        }

        if(platOp == null) {
            throw new UsageError("Unsupported platform.");
        } 
        
        // -package is optional at parse time; without it the install operations receive null.
        File fpkg = (pkg != null) ? new File(pkg) : null;
        if(operation.equals(ARG_LISTDEVICES)) {
            platOp.listDevices();
        } else if(operation.equals(ARG_INSTALLAPP)) {
            platOp.installApplication(fpkg);
        } else if(operation.equals(ARG_UNINSTALLAPP)) {
            platOp.uninstallApplication(appid);
        } else if(operation.equals(ARG_LAUNCHAPP)) {
            platOp.launchApplication(appid, portID);
        } else if(operation.equals(ARG_APPVERSION)) {
            // Version queries print their result on standard output.
            System.out.println(platOp.getApplicationVersion(appid));
        } else if(operation.equals(ARG_INSTALLRUNTIME)) {
            platOp.installRuntime(fpkg);
        } else if(operation.equals(ARG_UNINSTALLRUNTIME)) {
            platOp.uninstallRuntime();
        } else if(operation.equals(ARG_RUNTIMEVERSION)) {
            System.out.println(platOp.getRuntimeVersion());
        }      
        return true;
    }

    /**
     * For ANE the input is an extension descriptor handled by parseANEInput. Otherwise the first
     * argument is made absolute, and an optional -platformsdk may follow it. If more arguments
     * remain, the first one is an application descriptor followed by content; if none remain, it
     * is a finished AIR or AIRI package, identified by its mimetype.
     */
    private void parseInput() throws UsageError
    {
        if (m_target == Target.ANE)
            parseANEInput();
        else {
            File firstFile = new File(args.accept()).getAbsoluteFile();
            if (args.peek(ARG_PLATFORM_SDK)) {
                args.accept();
                try {
                    getAppPackager().setDeviceSDKDirectory(new File(args.accept()));
                } catch (InvalidInputException e) {
                    throw new UsageError(e.getLocalizedMessage(), ERROR_INVALID_INPUT);
                }
            }
            if (args.peek()) {
                parseDescriptorAndFileset(firstFile);
            }
            else {
                if (!firstFile.exists()) {
                    throw new UsageError("File " + firstFile.getPath() + " does not exist");
                }

                String mimetype = Utils.getMimetype(firstFile);

                // Example: -target apk out.apk app.air reaches parseAIRFile, while an AIRI file
                // goes to parseAIRIFile.
                if (MIMETYPE_AIR.equals(mimetype)) {
                   parseAIRFile(firstFile);
                } else if (MIMETYPE_AIRI.equals(mimetype)){
                   parseAIRIFile(firstFile);
                } else {
                   throw new UsageError("File " + firstFile.getPath() + " is not a valid AIRI or AIR file", ERROR_INVALID_INPUT);
                }
            }
        }
    }

    /**
     * Reads an ANE definition: the extension descriptor, which must exist; at most one -swc, given
     * either before the platforms or after any platform block; and one block per -platform. An
     * IllegalArgumentException from the packager becomes a usage error.
     */
    private void parseANEInput() throws UsageError
    {
        try
        {
            boolean seenSWC = false;
            HashSet<String> platforms = new HashSet<String>();

            ANEPackager packager = getANEPackager();
            String extDescString = args.accept();
            File extDesc = new File(extDescString).getAbsoluteFile();
            if (!extDesc.exists())
            {
                throw new UsageError("Invalid extension descriptor: " + extDescString);
            }
            packager.setExtensionDescriptor(extDesc);
            
            // This is a loop so that a second leading -swc reaches the duplicate check.
            while (args.peek(ARG_SWC))
            {
                if (seenSWC)
                    throw new UsageError("-swc parameter can only appear once.");
                seenSWC = true;
                args.accept(ARG_SWC);
                packager.setSWC(new File(args.accept()).getAbsoluteFile());
            }
            
            while (args.peek(ARG_PLATFORM))
            {
                args.accept();
                String platform = args.accept();
                // The packager validates the platform name before the duplicate check, so the same
                // platform given twice fails on its second occurrence.
                if (!packager.isSupportedPlatform(platform))
                {
                    throw new UsageError("Unsupported platform: '" + ARG_PLATFORM + " " + platform + "'. Must be one of " + packager.supportedPlatforms());
                }
                
                if (platforms.contains(platform))
                    throw new UsageError("Duplicate option '" + ARG_PLATFORM + " " + platform + "'. Each platform should only appear once.");
                
                platforms.add(platform);
                
                // Each platform block starts from cwd; -C changes the root only for files that
                // come later in the same block.
                File rootDir = cwd;
                boolean seenPlatformOptions = false;
                // A block ends at the next -platform, at -swc, or at the end of the arguments.
                while (args.peek() && !args.peek(ARG_PLATFORM) && !args.peek(ARG_SWC))
                {
                    if(args.peek(ARG_PLATFORM_OPTIONS)) {
                        if (seenPlatformOptions) {
                            throw new UsageError(ARG_PLATFORM_OPTIONS + " parameter can only appear once per platform");
                        }
                        args.accept();
                        packager.setPlatformExtensionDescriptor(new File(args.accept()), platform);        
                        seenPlatformOptions = true;
                    }
                    else if (args.peek("-C"))
                    {
                        args.accept();
                        // Unlike in parseFileAndPathArguments, -C here is made absolute and must
                        // be an existing directory.
                        rootDir = new File(args.accept()).getAbsoluteFile();

                        if (!rootDir.exists() || !rootDir.isDirectory())
                        {
                            throw new UsageError("No such directory: "  + rootDir.getAbsolutePath());
                        }
                    }
                    else if (args.peek("-e"))
                    {
                        args.accept();
                        // -e takes a file and then its path inside the package, and both are
                        // consumed by this call.
                        packager.addExtensionFileWithPath(new File(args.accept()), platform, args.accept());
                    }
                    else
                    {
                        // Any other argument is a file or directory relative to the current root
                        // directory.
                        packager.addExtensionFileOrDir(new File(args.accept()), rootDir, platform);
                    }
    
                }
                if (args.peek(ARG_SWC) )
                {
                    if (seenSWC)
                        throw new UsageError("-swc parameter can only appear once.");
                    seenSWC = true;
                    args.accept(ARG_SWC);
                    packager.setSWC(new File(args.accept()).getAbsoluteFile());
                }
            }

        }
        catch (IllegalArgumentException e)
        {
            throw new UsageError(e.getLocalizedMessage());
        }
    }
    
    /**
     * Consumes at most one IPA-only option and returns true, or returns false when the current
     * argument is none of them, which ends the caller's loop. acceptEquals consumes a flag only
     * when it matches.
     */
    private boolean parseUndocumentedIPAParam() throws UsageError
    {
        if (args.acceptEquals(ARG_OPT_0))
            getIPAPackager().setOptimizeLevel(0);
        else if (args.acceptEquals(ARG_OPT_1))
            getIPAPackager().setOptimizeLevel(1);
        else if (args.acceptEquals(ARG_OPT_2))
            getIPAPackager().setOptimizeLevel(2);
        else if (args.acceptEquals(ARG_OPT_3))
            getIPAPackager().setOptimizeLevel(3);
        else if (args.acceptEquals(ARG_INLINE)) {
            // The level is parsed before it is consumed, so a non-number is reported as an error
            // and left in place.
            String inlineLevel = args.next();
            try {
                getIPAPackager().setInlineLevel(Integer.parseInt(inlineLevel));
                args.accept();
            } catch (NumberFormatException e) {
                throw new UsageError("Invalid inlining level: " + inlineLevel);
            }
        }
        else if (args.acceptEquals(ARG_COMPRESSSWF))
            getIPAPackager().setCompressSWF(true);
        else if (args.acceptEquals(ARG_VERBOSE)) {
            // The level is optional. -Xverbose 2 sets 2, while -Xverbose followed by a non-number
            // sets 1 and leaves that argument for the next parser.
            String verbLevel = args.next();
            try {
                getIPAPackager().setVerbose(Integer.parseInt(verbLevel));
                args.accept();
            } catch (NumberFormatException e) {
                // If there is no argument, turn it on basic verbose
                getIPAPackager().setVerbose(1);
            }
        }
        else if (args.acceptEquals(ARG_NOSTRIP))
            getIPAPackager().setNoStrip(true);
        else if (args.acceptEquals(ARG_DEBUG_RUNTIME))
            getIPAPackager().setDebugRuntime(true);
        else if (args.acceptEquals(ARG_DEBUG_BUILTINS))
            getIPAPackager().setDebugBuiltins(true);
        else if (args.acceptEquals(ARG_USE_INTERPRETER))
            getIPAPackager().setUseInterpreter(true);
        else if (args.acceptEquals(ARG_DRY_RUN))
            getIPAPackager().setDryRun(true);
        else if (args.acceptEquals(ARG_RENDERING_DIAG))
            throw new UsageError("The " + ARG_RENDERING_DIAG + " flag is no longer supported");
        else if (args.acceptEquals(ARG_OUTPUT_DIR))
            m_output = new File(new File(args.accept()), ".");
        else if (args.acceptEquals(ARG_LINKER))
            getIPAPackager().addLinkerOption(args.accept());
        else if (args.acceptEquals(ARG_TIMEOUT))
            getIPAPackager().setTimeout(Integer.parseInt(args.accept()));
        else if (args.acceptEquals(ARG_AOT_SDK)) {
            // m_targetSDK is kept because -Xplatformsdk checks it. A build target ending in shell
            // also turns validation off.
            m_targetSDK = args.accept();
            getIPAPackager().setTarget(m_targetSDK);
            if(m_targetSDK.endsWith("shell"))
                 getIPAPackager().setValidate(false);
        }
        else if (args.acceptEquals(ARG_AOT_SDKLOC))
            getIPAPackager().setSDKLocation(args.accept());
        else if (args.acceptEquals(ARG_ENABLE_SSC))
            getIPAPackager().setEnableSSC(true);
        else if (args.acceptEquals(ARG_SPLITLIMIT)){
            // The value is optional and stays unconsumed when it is not a number.
            String limit = args.next();
            try{
                getIPAPackager().setModuleSplitLimit(Integer.parseInt(limit));
                args.accept();
            } catch (NumberFormatException e) {
                // If there is no argument, use 0 to use default
                getIPAPackager().setModuleSplitLimit(0);
            }
        }
        else if (args.acceptEquals(ARG_POOLSIZE)){
            // Same optional-value handling as -Xmodulesplitlimit.
            String poolsize = args.next();
            try{
                getIPAPackager().setPoolSize(Integer.parseInt(poolsize));
                args.accept();
            } catch (NumberFormatException e) {
                // If there is no argument, use 0 to use default
                getIPAPackager().setPoolSize(0);
            }
        }
        else if (args.acceptEquals(ARG_32))
            getIPAPackager().setForce32Bit(true);
        else if (args.acceptEquals(ARG_AOT_XSS))
            getIPAPackager().setStackSize(args.accept());
        else if (args.acceptEquals(ARG_AOT_PERFLOG))
            getIPAPackager().setLogAOTPerf(true);
        else if (args.acceptEquals(ARG_GENERATE_DSYM))
        {
            // Detects the host by an os.name substring.
            boolean hostIsMac = System.getProperty("os.name").indexOf("Mac") != -1;
            if (!hostIsMac)
                throw new UsageError("Option " + ARG_GENERATE_DSYM + " can only be used with IPA targets on Mac");
            getIPAPackager().setGenerateDSYM(true);
        }
        else if (args.acceptEquals(ARG_XPLATFORM_SDK))
        {
            String platformsdk = args.accept();
            // Order matters: -Xsdk with a shell target must appear before -Xplatformsdk.
            if (m_targetSDK == null || !m_targetSDK.endsWith("shell"))
                throw new UsageError(ARG_XPLATFORM_SDK + " is supported for shell app only");
            try {
                getIPAPackager().setDeviceSDKDirectory(new File(platformsdk));
            } catch (InvalidInputException e) {
                throw new UsageError("Invalid platform directory: " + platformsdk);
            }
        }
        else return false;

        return true;
    }

    /**
     * Consumes one undocumented option shared by all targets, or delegates to the IPA-only set
     * when the target is IPA. It returns false when nothing matched, so the while loops stop at
     * the first other argument. m_target must already be set, since this may create the packager.
     */
    private boolean parseUndocumentedParam() throws UsageError
    {
        if (args.peek(ARG_NO_VALIDATE))
        {
            args.accept(ARG_NO_VALIDATE);
            // Validation can be turned off only for the air, airi, airn and ane targets.
            if (!m_target.isAIR() && m_target != Target.ANE)
            {
                throw new UsageError(ARG_NO_VALIDATE + " not supported for this target");
            }
            getPackager().setValidate(false);

        } else if (args.peek(ARG_NO_ANE_VALIDATE))
        {
            args.accept(ARG_NO_ANE_VALIDATE);
            getPackager().setValidateExtensions(false);

        } else if (args.peek(ARG_RUNTIME))
        {
            args.accept(ARG_RUNTIME);
            getAppPackager().setRuntimeDir(new File(args.accept()));

        } else if (args.peek(ARG_DEBUG))
        {
            args.accept(ARG_DEBUG);
            getAppPackager().setDebug(true);
            // m_debug is kept because an AIR file input cannot be combined with -Xdebug (see
            // parseAIRFile).
            m_debug = true;
        }
        else if (m_target == Target.IPA)
        {
            return parseUndocumentedIPAParam();
        }
        else
        {
            return false;
        }
        return true;
    }

    /**
     * Handles -connect, which requires the raw target text to be listed in CONNECT_TARGETS. The
     * host is optional: when the next argument is empty or starts with -, the local host's
     * canonical name is used and that argument is left unread. Returns true only when the packager
     * accepted the connection settings; any exception from it is swallowed and leaves the result
     * false.
     */
    private boolean parseConnectOptions() throws UsageError {
       boolean result = false;

       if (args.peek(ARG_CONNECT)) {
           if (!Target.supportsConnect(m_targetValue)) {
               throw new UsageError(Target.getConnectUsageErrorString());
            }
           args.accept(ARG_CONNECT);
           String host = args.next();
           if (host.length() == 0 || host.charAt(0) == '-'){
               InetAddress localHost;
               try {
                   localHost = InetAddress.getLocalHost();
               } catch (UnknownHostException e) {
                   throw new UsageError("Unable to determine local host");
               }
               
               host = localHost.getCanonicalHostName();
           } else
            args.accept();
           try {
               getAppPackager().setForOutgoingDebuggingConnection(host, -1);
               result = true;
           } catch (Exception e) {
               result = false; 
           }
       }
       return result;
    }

    /**
     * Reads an optional port after a flag. A value that does not start with - must be an integer
     * from 1 to 65535 and is consumed; otherwise 7936 is returned and the next argument is left
     * alone. Example: -listen 8000 gives 8000, -listen -storetype gives 7936, and -listen 70000 is
     * a usage error.
     */
    private int parseAndValidatePort() throws UsageError {
        String arg = args.next();
        int port = -1;
        final int DEFAULT_LISTEN_PORT = 7936;
        if (arg.length() > 0 && arg.charAt(0) != '-') {

           try {
               port = Integer.parseInt(arg); 
            } catch (NumberFormatException e) {
               throw new UsageError("Incorrect port number specified. Expected an integer.");
            }
           if (port <=0 || port >= 65536) 
               throw new UsageError("Incorrect port number specified. Valid port numbers are 1 to 65535.");

           args.accept();
        }
        else {
            port = DEFAULT_LISTEN_PORT;
        }
        return port;
    }

    /**
     * Called from detectTarget before its reset. It validates -arch wherever it appears, allows it
     * only when the target maps to APK, and stores armv7 or x86 in m_arch before the packager is
     * created.
     */
    private void detectArch() throws UsageError {
        if (args.seek(ARG_ARCH)) {
          Target target = Target.getTargetFromArg(m_targetValue);
                if (target != Target.APK)
                    throw new UsageError("Option " + ARG_ARCH + " can be only used with " + ARG_TARGET + " " + "apk, apk-debug, apk-emulator, apk-captive-runtime");
            args.accept(ARG_ARCH);            
            String arg = args.next();
            if (arg.equals("armv7") || arg.equals("x86")) {
                m_arch = arg;
                args.accept();
            } else 
                throw new UsageError(ARG_ARCH + " must be followed by (armv7 | x86) ");
        }
    }

    /**
     * Consumes -arch and its value in place; detectArch already validated them, so the value is
     * skipped unread. The arch is applied to every APK target, and the default armv7 is used when
     * no -arch was given.
     */
    private void parseArchOptions() throws UsageError {
        if (args.peek(ARG_ARCH)) {
            args.accept(ARG_ARCH);
            args.accept(); 
        }

        if (m_target == Target.APK) {
            getAppPackager().setArch(m_arch);
        }
    }

    private boolean parseListenOptions() throws UsageError {
        boolean result = false;

        if (args.peek(ARG_LISTEN)) {
          // -listen is allowed only with apk-debug, ipa-debug and ipa-debug-interpreter, compared
          // as typed.
          if (!m_targetValue.equals("apk-debug") && !m_targetValue.equals("ipa-debug") && !m_targetValue.equals("ipa-debug-interpreter"))
                throw new UsageError("Option " + ARG_LISTEN + " can be only used with " + ARG_TARGET + " " + "apk-debug" + ", " + ARG_TARGET + " ipa-debug or " + ARG_TARGET + " ipa-debug-interpreter");
            args.accept(ARG_LISTEN);
            int port = parseAndValidatePort();
            // parseAndValidatePort never returns -1, so the packager is always configured here; an
            // IOException from it leaves the result false.
            if (port != -1)
                try {
                    getAppPackager().setForIncomingDebuggerConnection(port);
                    result = true;
                } catch (IOException e) {
                    result = false;
                } 
        }
       return result;
    }

    private void parseAIRDownloadURLOption() throws UsageError {
        if (args.peek(ARG_AIR_DOWNLOAD_URL)) {
          // Accepted only for APK targets whose packager allows it, and it needs a following URL
          // that does not start with -.
          if ((m_target != Target.APK) || (!getAPKPackager().allowAIRDownloadURL()))
                throw new UsageError("Option " + ARG_AIR_DOWNLOAD_URL + " can be only used with " + ARG_TARGET + " " + "apk" + ", " + ARG_TARGET + " apk-debug or " + ARG_TARGET + " apk-emulator");
            args.accept(ARG_AIR_DOWNLOAD_URL);       
            String arg = args.next();                
            if (arg.length() > 0 && arg.charAt(0) != '-') {
                args.accept();
                getAppPackager().setAIRDownloadURL(arg);
            }
            else
                throw new UsageError("Option " + ARG_AIR_DOWNLOAD_URL + " requires a URL to be specified");
        } 
    }

    private void parseSamplerEnabled() throws UsageError {
        if (args.peek(ARG_SAMPLER)) {
          // The sampler can be enabled only for IPA targets; the flag takes no value.
          if (m_target != Target.IPA)
              throw new UsageError("Option " + ARG_SAMPLER + " can be only used with IPA targets");
            args.accept(ARG_SAMPLER);
            getIPAPackager().setSamplerEnabled(true);
        }
    }

    private void parseAneLinkOptions() throws UsageError {
        // Requires an IPA target and a following yes or no, matched case-insensitively; the value
        // is consumed only after it is recognized.
        if (args.peek(ARG_HIDE_ANE_SYMBOLS)) {
          if (m_target != Target.IPA)
            throw new UsageError("Option " + ARG_HIDE_ANE_SYMBOLS + " can be only used with IPA targets");

          args.accept(ARG_HIDE_ANE_SYMBOLS);
          String value = args.next();
          if (value.equalsIgnoreCase(ARG_VALUE_YES)) {
            getIPAPackager().setHideAneSymbols(true);
          } else if (value.equalsIgnoreCase(ARG_VALUE_NO)) {
            getIPAPackager().setHideAneSymbols(false);
          } else {
            throw new UsageError("Option " + ARG_HIDE_ANE_SYMBOLS + " should be followed by a \'" + ARG_VALUE_YES + "\' or a \'" + ARG_VALUE_NO + "\' ");
          }
          args.accept();
        }
    }

    /**
     * yes selects the legacy AOT mode and no selects the other one. The option is refused for
     * interpreter builds, which detectTarget marks for the interpreter targets and which
     * -Xuseinterpreter also marks when it appears earlier.
     */
    private void parseAOTModeOption() throws UsageError {
        if (args.peek(ARG_USE_LEGACY_AOT)) {
            if (m_target != Target.IPA) {
                throw new UsageError("Option " + ARG_USE_LEGACY_AOT + " can be used only with IPA targets");
            }
            if (getIPAPackager().getUseInterpreter()) {
              throw new UsageError("Option " + ARG_USE_LEGACY_AOT + " can not be used with interpreter targets");              
            }
            
            args.accept(ARG_USE_LEGACY_AOT);
            String value = args.next();
            
            if (value.equalsIgnoreCase(ARG_VALUE_YES)) {
                getIPAPackager().setUseHalfmoonAOT(false);
            } else if (value.equalsIgnoreCase(ARG_VALUE_NO)) {
                getIPAPackager().setUseHalfmoonAOT(true);
            } else {
                throw new UsageError("Option " + ARG_USE_LEGACY_AOT + " should be followed by a \'" + ARG_VALUE_YES + "\' or a \'" + ARG_VALUE_NO + "\' ");
            }
            args.accept();             
        }
    }

    ///
    /// signing options
    ///

    @Override protected boolean signingOptionNext(Arguments a) {
       // For IPA, -provisioning-profile also starts a signing block, so it may lead the signing
       // options; other targets use the inherited test.
       if (m_target == Target.IPA) 
          return (a.peek(ARG_PROVISIONING_PROFILE) || super.signingOptionNext(a));
       else
           return super.signingOptionNext(a);
    }

    /**
     * Handles signing options given before -target. m_signingApp records that they were present,
     * which later allows packaging from a descriptor or from an AIRI file. APK and IPA leave them
     * unparsed here; their signing options are read after the target options by
     * parseNativeSigningOptions.
     */
    private void parseAppSigningOptions() throws UsageError
    {
        if (signingOptionNext(args))
            m_signingApp = true;

        if (m_target != Target.APK && m_target != Target.IPA) {
            if (signingOptionNext(args))
                 parseSigningOptions(getPackager());
            else if (m_signingApp)
                throw new UsageError("Found misplaced signing options");
        }
    }

    private void parseNEAppMigrateOptions() throws UsageError {
        if (!args.peek(ARG_MIGRATE))
             return;  // no migration signing options

        // Migration signing needs both an -extdir anywhere on the command line and a DMG or EXE
        // target.
        if (!m_NEApp || ((m_target != Target.DMG) && (m_target != Target.EXE)))
            throw new UsageError("Migration certificate can only be applied to desktop native installers with native extensions.  Target: " + m_targetValue);
        args.accept(ARG_MIGRATE);
        AIRMigrationSigner migrateSigner = new AIRMigrationSigner();
        // The options after -migrate fill a separate migration signer, which the packager uses
        // alongside its main signer.
        parseSigningOptions(migrateSigner);
        getPackager().setMigrationSigner(migrateSigner);
    }

    private void parseTarget() throws UsageError
    {
        // Skips -target and its value in place, since detectTarget already read them.
        if (args.peek(ARG_TARGET)) {
            args.accept(ARG_TARGET);
            // already consumed above
            args.accept();
        }
    }

    /**
     * Called for each signing option. -tsa is refused for APK and IPA before the inherited handler
     * can accept it. For IPA, -provisioning-profile is consumed here and stored on the packager as
     * a canonical file, returning true so the caller keeps reading options; anything else goes to
     * the inherited handler.
     */
    @Override protected boolean cacheSigningOption(SigningOptions options) throws UsageError {
        if ((m_target != null) && (!m_target.supportsTimestamps() && args.peek("-tsa")))
        {
            throw new UsageError("-tsa option not supported");
        }
       
        if (m_target == Target.IPA && args.peek(ARG_PROVISIONING_PROFILE)) {
            args.accept(ARG_PROVISIONING_PROFILE);
            try {
                getIPAPackager().setMobileProvisioningProfile(new File(args.accept()).getCanonicalFile());
                return true;
            }
            catch (IOException ie) {
                throw new UsageError("Error accessing mobile provisioning profile: " + ie.getMessage());
            }
        }
      
        return super.cacheSigningOption(options);


    }

    /**
     * Handles the signing block after the target options. EXE and Windows bundles take it as
     * native code-signing options, whose keystore file must exist. APK and IPA take it as the
     * package signature, and IPA simulator targets read it and discard it. Mac native targets and
     * all other targets reject it, and APK and IPA cannot be packaged without it.
     */
    private void parseNativeSigningOptions() throws UsageError
    {
        if (signingOptionNext(args))
        {
            if (m_target == Target.EXE || m_target == Target.WIN_BUNDLE) {
                SigningOptions nativeSigningOptions = cacheSigningOptions();
                File keyFile = new File(nativeSigningOptions.keyStoreFile);
                if (!keyFile.exists())
                {
                    throw new UsageError("Keystore file does not exist: " + nativeSigningOptions.keyStoreFile);
                }
                getNativePackager().setNativeSigningOptions(nativeSigningOptions);
            } else if (m_target == Target.APK) {
                parseSigningOptions(getPackager());
            } else if (m_target == Target.IPA) {
                // Simulator builds need no signature, but the options are still consumed into a
                // throwaway SigningOptions so parsing can reach the output name.
                if (m_targetValue.equals("ipa-test-interpreter-simulator") || m_targetValue.equals("ipa-debug-interpreter-simulator"))
                {
                    // signing options are ignored
                    SigningOptions options = new SigningOptions();
                    while(cacheSigningOption(options));
                }
                else {
                    parseSigningOptions(getPackager());
                }
            } else if (m_target == Target.DMG || m_target == Target.APP_BUNDLE) {
               throw new UsageError("Native signing not supported on mac");
            } 
            else {
                throw new UsageError("Found misplaced signing arguments");
            }
        }
        else if (m_target == Target.APK)
        {
            throw new UsageError("Signing options required to package APK");
        }
        else if (m_target == Target.IPA)
        {
            throw new UsageError("Signing options required to package IPA");
        }
    }

    private void parseUndocumentedParams() throws UsageError
    {
        while(parseUndocumentedParam());
    }

    /**
     * Reads the content list after a descriptor. -C replaces the inherited cwd for every later
     * file, without being made absolute or checked. -e adds one file at an explicit package path,
     * -extdir adds a native extension directory, and -platformsdk sets the device SDK. Any other
     * argument is a file or directory relative to the current cwd, and packager input errors
     * become usage errors.
     */
    private void parseFileAndPathArguments() throws UsageError
    {
        try
        {
            if (!args.peek())
                throw new UsageError("at least one file is required");

            while(args.peek())
            {
                if (args.peek("-C"))
                {
                    args.accept();
                    cwd = new File(args.accept());

                } else if (args.peek(ARG_PLATFORM_SDK)) {

                    args.accept();
                    try {
                        getAppPackager().setDeviceSDKDirectory(new File(args.accept()));
                    } catch (InvalidInputException e) {
                        throw new UsageError(e.getLocalizedMessage(), ERROR_INVALID_INPUT);
                    }

                } else if (args.peek("-e"))
                {
                    args.accept();
                    getPackager().addSourceWithPath(new File(args.accept()), args.accept());

                } else if (args.peek(ARG_EXTDIR)) 
                {
                    args.accept();
                    getAppPackager().addExtensionDir(new File(args.accept()).getAbsoluteFile());
                    
                } else 
                {
                    getPackager().addSourceFileOrDir(new File(args.accept()), cwd);
                }
            }
        }
        catch (InvalidInputException e)
        {
            throw new UsageError(e.getLocalizedMessage());
        }
        catch (IllegalArgumentException e)
        {
            throw new UsageError(e.getLocalizedMessage());
        }
    }

    private void parseDescriptorAndFileset(File appXml) throws UsageError
    {
        // Descriptor builds need signing options given before -target, except for APK and IPA,
        // which are signed later, and for AIRI, which is unsigned.
        if (m_target != Target.APK &&
            m_target != Target.IPA &&
            m_target != Target.AIRI &&
            !m_signingApp)
        {
            throw new UsageError( "Signing options required to package from descriptor and fileset");
        }

        if (m_target == Target.IPA) {
            getIPAPackager().setApplicationDescriptor(appXml);

            if (args.next().startsWith("http://")) {
                getIPAPackager().setRemoteContentURI(args.accept());
            }
        }
        else
            getAppPackager().setApplicationDescriptor(appXml);

        parseFileAndPathArguments();
    }

    private void parseAIRFile(File airFile) throws UsageError
    {
        // Accepts an already signed AIR file only as input to another target, e.g. -target apk. It
        // is refused for air and airi, together with signing options, or together with -Xdebug.
        if (m_target == Target.AIR)
        {
            throw new UsageError("Found an AIR file as input. Expected an AIRI file or descriptor and some content");

        } else if (m_target == Target.AIRI)
        {
            throw new UsageError("Found an AIR file as input. Cannot package an AIR file as AIRI");

        } else if (m_signingApp)
        {
            throw new UsageError("Found signing arguments and an AIR file as input. AIR files are already signed");

        } else if (m_debug)
        {
            throw new UsageError("-Xdebug not supported with an AIR file as input. "
                    + "Repackage your AIR file with -Xdebug and use that instead");

        } else {
            getAppPackager().setAIRFile(airFile);
        }
    }

    // An AIRI input needs signing arguments unless it is packaged for APK or IPA.
    private void parseAIRIFile(File airiFile) throws UsageError
    {
        if (m_signingApp || m_target == Target.APK || m_target == Target.IPA) {
            getAppPackager().setAIRIFile(airiFile);
        } else {
            throw new UsageError("An AIRI file was specified without signing arguments. AIRI files must be signed to be processed further");
        }
    }

    private static String Adobe_patent_P817 = "AdobePatentId=\"P817\"";

    // args = ioption* output desc=file ( "-C" dir file )*
    private void parsePrepare() throws UsageError
    {
        // The output name decides the kind: out.ane prepares an unsigned ANE and anything else an
        // AIRI. The target is set before parseUndocumentedParams, so the -Xnovalidate check and
        // packager creation see it.
        args.accept(ARG_PREPARE);

        m_target = args.next().endsWith(".ane") ? Target.ANE : Target.AIRI;

        parseUndocumentedParams();
        parseOutput(getPackager(), m_target.getFileExtension());
        parseInput();
    }

    // args = soption* ("-target" TARGET)? airifile output
    private void parseSign() throws UsageError
    {
        // Only air, airn and ane can be signed, with air as the default. Signing options come
        // right after -sign, then an optional -target already read by detectTarget, then the
        // intermediate, which must exist, and finally the output.
        m_target = Target.AIR;
        detectTarget();
        if (m_target != Target.AIR &&
            m_target != Target.AIRN &&
            m_target != Target.ANE)
        {
            throw new UsageError("Invalid target for " + ARG_SIGN + " " + m_target.getFileExtension());
        }

        args.accept(ARG_SIGN);
        parseSigningOptions(getPackager());

        if (args.peek(ARG_TARGET)) {
           args.accept(ARG_TARGET);
           args.accept();
        }

        File intermediateFile = new File(args.accept());
        if (!intermediateFile.exists())
        {
            throw new UsageError("no such file " + intermediateFile.getPath());

        } else {
            getPackager().setIntermediateFile(intermediateFile);
        }

        parseOutput(getPackager(), m_target.getFileExtension());
    }

    private static String Adobe_patent_P851 = "AdobePatentId=\"P851\"";

    // args = soption* input output
    private void parseMigrate() throws UsageError
    {
        // Reads migration signing options, an existing input and an output, then signs at once.
        // Exceptions become usage errors with exit codes: 8 for certificate problems, 9 for other
        // security errors, ERROR_INVALID_INPUT, and 6 for I/O. The specific certificate exceptions
        // are caught before their superclasses so that each gets its own message.
        args.accept(ARG_MIGRATE);
        AIRMigrationSigner signer = new AIRMigrationSigner();
        parseSigningOptions(signer);

        File input = new File(args.accept());
        if (!input.exists())
        {
            throw new UsageError("no such file " + input.getPath());

        } else {
            signer.setInput(input);
        }
        // The output is requested with the air extension whatever the input kind.
        parseOutput(signer, FILE_EXT_AIR);

        try
        {
            signer.sign();

        } catch (CertificateExpiredException ex)
        {
            throw new UsageError("certificate has expired", 8);

        } catch (CertificateNotYetValidException ex)
        {
            throw new UsageError("certificate is not yet valid", 8);

        } catch (CertificateException ex)
        {
            throw new UsageError("not an X509 code-signing certificate", 8);

        } catch (GeneralSecurityException ex)
        {
            throw new UsageError(ex.getMessage(), 9); 

        } catch (InvalidInputException ex)
        {
            throw new UsageError(ex.getMessage(), ERROR_INVALID_INPUT); 

        } catch (IOException ex)
        {
            throw new UsageError(ex.getMessage(), 6); 
        }
    }

    private void parseCheckPass() throws UsageError
    {
        // Parses signing options with no signer; the message is printed only if that parse returns
        // without throwing.
        args.accept(ARG_CHECK_PASS );
        parseSigningOptions(null);
        System.err.println("valid password");
    }

    /**
     * Reads -cn, -ou, -o, -c and -validityPeriod in any order, each at most once, and stops at the
     * first other argument. Then come the positional key type, output file and password, and only
     * -cn is required. The creator checks the key type, validity and country, and its
     * IllegalArgumentException becomes a usage error; for example, 4096-RSA is reported together
     * with the two valid types.
     */
    private void parseCertificate() throws UsageError
    {
        String cn = null;
        String ou = null;
        String o = null;
        String c = null;
        String validityPeriod = null;
        
        args.accept(ARG_CERT);
        while (true)
        {
            if (args.peek("-cn"))
            {
                if (cn != null)
                    throw new UsageError("-cn already specified");
                args.accept("-cn");
                cn = args.accept();
            }
            
            else if (args.peek("-ou"))
            {
                if (ou != null)
                {
                    throw new UsageError("-ou already specified");
                }
                args.accept("-ou");
                ou = args.accept();
            }
            
            else if (args.peek("-o"))
            {
                if (o != null)
                    throw new UsageError("-o already specified");
                args.accept("-o");
                o = args.accept();
            }
            
            else if (args.peek("-c"))
            {
                if (c != null)
                    throw new UsageError("-c already specified");
                args.accept("-c");
                c = args.accept();            
            }
            else if (args.peek("-validityPeriod"))
            {
                if (validityPeriod != null)
                    throw new UsageError("-validityPeriod already specified");
                args.accept("-validityPeriod");
                validityPeriod = args.accept();                        
            }
            else
            {
                break;
            }
        }
        
        if (cn == null)
        {
            throw new UsageError("-cn is required");
        }
        
        String keyType = args.accept();
        try
        {
            m_creator.setKeyType(keyType);
        }
        catch (IllegalArgumentException e)
        {
            throw new UsageError("key type not recognized: " + keyType + " -- valid types are " +
                                 "1024-RSA" + " and " +
                                 "2048-RSA");
        }
        m_creator.setOutput(new File(args.accept()));
        m_creator.setPassword(args.accept());
        m_creator.setName(cn);
        if (ou != null)
        {
            m_creator.setOrganizationalUnit(ou);
        }
        if (o != null)
        {
            m_creator.setOrganizationName(o);
        }
        try
        {
            if (validityPeriod != null)
            {
                m_creator.setValidity(validityPeriod);
            }
            if (c != null)
            {
                m_creator.setCountry(c);
            }
        }
        catch (IllegalArgumentException e)
        {
            throw new UsageError(e.getMessage());
        }
    }

    /**
     * These getters are typed views of the single packager. A cast that does not match the target
     * throws ClassCastException, which run reports as an unexpected failure.
     */
    private AIRPackager getAIRPackager()
    {
        return (AIRPackager) getPackager();
    }

    private IPAPackager getIPAPackager()
    {
        return (IPAPackager) getPackager();
    }
    
    private ANEPackager getANEPackager()
    {
        return (ANEPackager) getPackager();
    }

    private NativePackager getNativePackager()
    {
        return (NativePackager) getPackager();
    }

    /**
     * m_target must already be set; m_arch matters only for APK platforms.
     */
    private ADTPackager newPackager() {
        assert(m_target != null);

        return m_target.newPackager(m_arch);
    }

    /**
     * Creates the packager on first use and returns the same one afterwards, so changing m_target
     * later does not replace it; run closes it at the end.
     */
    @Override
    protected ADTPackager getPackager() {
        if (m_packager == null)

            m_packager = newPackager();

        return m_packager;
    }

    private ApplicationPackager getAppPackager()
    {
        return (ApplicationPackager) getPackager();
    }

    private APKPackager getAPKPackager()
    {
        return (APKPackager) getPackager();
    }

    ///
    /// private fields
    ///

    private String m_arch = "armv7";

    /**
     * Chosen by detectTarget, parsePrepare or the -Xshell branch, and it decides which packager
     * getPackager builds.
     */
    private Target m_target;            // build target

    /**
     * The -target text as typed, except that apk-emulator is stored as apk; null when no -target
     * was given.
     */
    private String m_targetValue;

    /**
     * True when -extdir appears anywhere; only migration signing for native installers consults
     * it.
     */
    private boolean m_NEApp = false;
    private CertificateCreator m_creator;

    /**
     * Set when signing options precede -target; it allows descriptor builds and AIRI inputs and
     * forbids AIR file inputs.
     */
    private boolean m_signingApp = false;

    /**
     * Returned by run. It is set by run's handlers and by the -Xshell failure path.
     */
    private int m_exitCode = 0;

    /**
     * Set by -Xdebug and checked by parseAIRFile.
     */
    private boolean m_debug;
    
    /**
     * Created lazily by getPackager and closed in run's finally block, even after a failure.
     */
    private ADTPackager m_packager;

    /**
     * The raw arguments, kept for relaunchForIPAIfNecessary so a child JVM can receive them
     * unchanged.
     */
    private String[] m_argv;

    /**
     * The -Xsdk value; -Xplatformsdk requires it to end in shell.
     */
    private String m_targetSDK = null;

    private File m_output = new File(".");   // default to the current dir if not specified

}
