/*
 * Shared command line machinery: subclasses supply the usage text and the signer, and parse
 * through the Arguments cursor in args, which this class never assigns and which must be set
 * before any parse method runs. Signing options are read in two steps. cacheSigningOptions takes
 * the flag and value pairs that follow; parseSigningOptions then opens the key store, picks a key
 * entry and hands key, chain and time stamp URL to the ISigner. Key store failures become
 * UsageError with exit code 9, and other usage errors keep the default code 2.
 */
package com.adobe.ucf;

import com.adobe.air.ADT;
import com.adobe.argv.Arguments;
import com.adobe.argv.UsageError;

import java.io.ByteArrayOutputStream;
import java.io.Console;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.Enumeration;

/**
 * Base of the command line tools: the argument cursor, the working folder, the usage and the
 * signing options shared by the commands that sign.
 */
public abstract class UCF
{
    /** The signing options as given on the command line. */
    public static class SigningOptions
    {
        public String storeType;
        public String keyStoreFile;
        public String storePass;
        public String alias;
        public String keyPass;
        public String providerName;
        public String tsa;
    }

    protected Arguments args;
    /**
     * This is fixed when the object is built, from the user.dir property.
     */
    protected File cwd = new File(System.getProperty("user.dir"));

    protected abstract void printUsage();

    protected abstract ISigner getPackager();

    protected void parseUsage() throws UsageError
    {
        // -help must be the very next argument, or UsageError reports what was found instead.
        args.accept("-help");
        printUsage();
    }

    /** True when the next argument starts a signing option. */
    protected boolean signingOptionNext(Arguments a)
    {
        // This only looks at the next argument and never moves the cursor.
        for (String option : SIGNING_OPTIONS) {
            if (a.peek(option))
                return true;
        }
        return false;
    }

    /** Takes one signing option into options; false when the next argument is none. */
    protected boolean cacheSigningOption(SigningOptions options) throws UsageError
    {
        // Each option takes the following argument as its value; an option at the end of the line
        // throws "missing argument". A repeated option overwrites the earlier value.
        if (args.acceptEquals("-storetype"))
            options.storeType = args.accept();
        else if (args.acceptEquals("-keystore"))
            options.keyStoreFile = args.accept();
        else if (args.acceptEquals("-storepass"))
            options.storePass = args.accept();
        else if (args.acceptEquals("-alias"))
            options.alias = args.accept();
        else if (args.acceptEquals("-keypass"))
            options.keyPass = args.accept();
        else if (args.acceptEquals("-providerName"))
            options.providerName = args.accept();
        else if (args.acceptEquals("-tsa"))
            options.tsa = args.accept();
        else
            return false;
        return true;
    }

    /** Takes all the signing options that follow; -storetype is required. */
    protected SigningOptions cacheSigningOptions() throws UsageError
    {
        SigningOptions options = new SigningOptions();
        // The loop stops at the first argument that is not a signing option: "-storetype pkcs12
        // -keystore k.p12 out.air" fills two fields and leaves the cursor on out.air.
        while (cacheSigningOption(options))
            ;
        if (options.storeType == null)
            throw new UsageError("-storetype is required");
        return options;
    }

    /**
     * Takes the signing options, opens the key store and hands key, chain and time stamp URL to
     * the signer. A null signer only checks that the store and key open.
     */
    protected void parseSigningOptions(ISigner signer) throws UsageError
    {
        SigningOptions options = cacheSigningOptions();
        KeyStore store;
        try {
            // An unknown type or provider name gives a GeneralSecurityException, reported with
            // exit code 9.
            store = (options.providerName != null)
                    ? KeyStore.getInstance(options.storeType, options.providerName)
                    : KeyStore.getInstance(options.storeType);
        } catch (GeneralSecurityException e) {
            throw new UsageError("invalid keystore type or provider: " + options.storeType, 9);
        }

        // The prompt appears only without -storepass; this same password is the key password when
        // -keypass is absent.
        char[] storePass = (options.storePass != null ? options.storePass : readPassword("password: ")).toCharArray();
        try {
            if (options.keyStoreFile != null) {
                File file = new File(options.keyStoreFile);
                if (!file.isFile())
                    throw new UsageError("keystore file not found: " + options.keyStoreFile, 9);
                try (InputStream in = new FileInputStream(file)) {
                    store.load(in, storePass);
                }
            } else {
                // Without -keystore, the store is loaded from a null stream, for store types that
                // need no file.
                store.load(null, storePass);
            }
        } catch (IOException e) {
            // A wrong store password usually shows up here as an IOException from load, hence the
            // hedged message.
            throw new UsageError("could not load keystore file (password may be incorrect)", 9);
        } catch (GeneralSecurityException e) {
            throw new UsageError("could not load keystore: " + e.getMessage(), 9);
        }

        try {
            String alias = options.alias;
            // Without -alias, the first alias in the store's enumeration order that holds a key
            // entry is used.
            if (alias == null) {
                for (Enumeration<String> e = store.aliases(); e.hasMoreElements();) {
                    String a = e.nextElement();
                    if (store.isKeyEntry(a)) {
                        alias = a;
                        break;
                    }
                }
            }
            // This also fails when an explicit alias names a certificate-only entry.
            if (alias == null || !store.isKeyEntry(alias))
                throw new UsageError("no private key found in keystore" + (alias != null ? " for alias " + alias : ""), 9);

            char[] keyPass = options.keyPass != null ? options.keyPass.toCharArray() : storePass;
            Key key = store.getKey(alias, keyPass);
            Certificate[] chain = store.getCertificateChain(alias);
            // A secret key, or an entry without a chain, is rejected here.
            if (!(key instanceof PrivateKey) || chain == null || chain.length == 0)
                throw new UsageError("no private key and certificate found for alias " + alias, 9);

            // With a null signer, the checks above still run but nothing is handed on.
            if (signer != null) {
                signer.setPrivateKey((PrivateKey) key);
                signer.setCertificateChain(chain);
                // Without -tsa the default authority is used; "none" passes null, which turns time
                // stamping off.
                String tsa = options.tsa != null ? options.tsa : ADT.DEFAULT_TSA_URL;
                signer.setTimestampURL("none".equals(tsa) ? null : tsa);
            }
        } catch (GeneralSecurityException e) {
            throw new UsageError("could not open the private key (password may be incorrect)", 9);
        }
    }

    /**
     * Prints the prompt on stdout and reads a line without echo from the console, or from stdin
     * where there is no console.
     */
    protected String readPassword(String prompt) throws UsageError
    {
        System.out.print(prompt);
        System.out.flush();
        Console console = System.console();
        // There is no console when input or output is redirected, so the stdin path below is
        // taken.
        if (console != null) {
            char[] password = console.readPassword();
            if (password == null)
                throw new UsageError("no password given");
            return new String(password);
        }
        try {
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            int c;
            // This reads bytes up to a newline and drops '\r', so CRLF input works; the bytes are
            // decoded as UTF-8 only at the end.
            while ((c = System.in.read()) != -1 && c != '\n') {
                if (c != '\r')
                    line.write(c);
            }
            // End of input with nothing read is an error, while an empty line gives the empty
            // password.
            if (c == -1 && line.size() == 0)
                throw new UsageError("no password given");
            return line.toString(StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UsageError("unable to read the password");
        }
    }

    /** Reads a whole stream as UTF-8 text. */
    public static String stringFromInputStream(InputStream in) throws IOException
    {
        // The whole stream is held in memory.
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    /**
     * These names must match the branches of cacheSigningOption, since signingOptionNext relies on
     * this list.
     */
    private static final String[] SIGNING_OPTIONS = {
        "-storetype", "-keystore", "-storepass", "-alias", "-keypass", "-providerName", "-tsa"
    };
}
