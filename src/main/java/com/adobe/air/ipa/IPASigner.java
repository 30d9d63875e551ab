/*
 * Produces an iOS app's signing data in a fixed order. The update methods feed Info.plist and
 * CodeResources bytes into two SHA-1 digests that run from construction, and sign returns the
 * CodeResources plist. prepareToSign builds the requirements and entitlements blobs and takes the
 * final special slot hashes. signMacho then writes the SuperBlob into the executable's reserved
 * signature area. prepareToSign must follow every digest update and setEntitlementsPlist;
 * signMacho also needs setMachoFile, setAppIdentifier, and the private key and certificate chain
 * inherited from CodeSigner.
 */
package com.adobe.air.ipa;

import com.adobe.air.Plist;
import com.adobe.ucf.CodeSigner;
import com.adobe.ucf.UCF;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;

import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * Signs an iOS app: _CodeSignature/CodeResources (a plist of the SHA-1 digests of the signed
 * files and the ResourceRules omit rules), and the executable's embedded signature: a SuperBlob
 * holding a code directory (SHA-1 page hashes, the Info.plist, requirements, CodeResources and
 * entitlements digests in its special slots), an empty requirement set, the entitlements and a
 * detached CMS signature of the code directory, written into the LC_CODE_SIGNATURE area.
 */
public class IPASigner extends CodeSigner
{
    public IPASigner()
    {
        // Both digests start empty and take in every chunk passed to the update methods until
        // prepareToSign finishes them.
        m_infoPlistDigest = sha1();
        m_codeResourcesDigest = sha1();
    }

    @Override
    protected MessageDigest createDigest() throws NoSuchAlgorithmException
    {
        return MessageDigest.getInstance("SHA-1");
    }

    /** The bytes of _CodeSignature/CodeResources. */
    @Override
    public byte[] sign() throws IOException, GeneralSecurityException
    {
        Plist.DictionaryNode files = new Plist.DictionaryNode();
        // Each signed file reference becomes its path key, mapped to a data node holding its
        // base64 digest.
        for (FileReference ref : m_references)
            files.put(ref.path, new Plist.ValueNode("data", Base64.getEncoder().encodeToString(ref.digest)));
        Plist plist = Plist.newFromString("<plist version=\"1.0\"><dict/></plist>");
        plist.getRootDictionary().put("files", files);
        // The rules are copied from the resource named by IPAOutputStream.RESOURCE_RULES_PLIST,
        // taking its rules node.
        try (InputStream in = getClass().getResourceAsStream(IPAOutputStream.RESOURCE_RULES_PLIST)) {
            plist.getRootDictionary().put("rules", Plist.newFromString(UCF.stringFromInputStream(in)).getRootDictionary().getNode("rules"));
        }
        return plist.getXMLString().getBytes(StandardCharsets.UTF_8);
    }

    /** Makes the requirements and entitlements blobs and fixes the special slot digests. */
    public void prepareToSign() throws IOException, GeneralSecurityException
    {
        // Must run after all digest updates: the digest() calls in the special slots finish and
        // reset the two running digests. The requirements payload is four zero bytes, giving a
        // 12-byte blob.
        m_requirements = blob(0xfade0c01, new byte[4]);
        m_entitlementsBlob = blob(0xfade7171, m_entitlements.getXMLString().getBytes(StandardCharsets.UTF_8));
        // slots -5 .. -1: entitlements, application specific (none), CodeResources, requirements, Info.plist
        m_specialSlots = new byte[][] { sha1().digest(m_entitlementsBlob), new byte[HASH_SIZE],
            m_codeResourcesDigest.digest(), sha1().digest(m_requirements), m_infoPlistDigest.digest() };
    }

    public void setMachoFile(File macho)
    {
        m_macho = macho;
    }

    /** Writes the embedded signature into the Mach-O's LC_CODE_SIGNATURE area. */
    public void signMacho() throws IOException, GeneralSecurityException
    {
        byte[] file = Files.readAllBytes(m_macho.toPath());
        ByteBuffer le = ByteBuffer.wrap(file).order(ByteOrder.LITTLE_ENDIAN);
        // Load commands begin right after the Mach-O header, which is 32 bytes when the magic
        // marks a 64-bit file and 28 otherwise.
        int cmd = (le.getInt(0) == 0xfeedfacf) ? 32 : 28;
        // The command count at header offset 16 bounds the walk, and each command's size at cmd +
        // 4 steps to the next one.
        int ncmds = le.getInt(16);
        while (ncmds-- > 0 && le.getInt(cmd) != LC_CODE_SIGNATURE)
            cmd += le.getInt(cmd + 4);
        // ncmds reaches -1 only when every command was passed without finding LC_CODE_SIGNATURE.
        if (ncmds < 0)
            throw new IOException(m_macho.getName() + " has no room for a code signature");
        // dataoff is where the signature area starts and also where the hashed code ends.
        int dataoff = le.getInt(cmd + 8);
        // For example, dataoff 10000 gives (10000 + 4095) / 4096 = 3 code slots, the last covering
        // a partial page of 1808 bytes.
        int nCodeSlots = (dataoff + PAGE_SIZE - 1) / PAGE_SIZE;
        byte[] ident = (m_appIdentifier + "\0").getBytes(StandardCharsets.UTF_8);
        // The code directory is 48 bytes of header, the NUL-terminated identifier, then 20-byte
        // hashes for the 5 special slots and each page. Identifier com.x (6 bytes with the NUL)
        // and 3 pages give 48 + 6 + 160 = 214.
        int cdLength = 48 + ident.length + HASH_SIZE * (m_specialSlots.length + nCodeSlots);
        int certsLength = 0;
        for (Certificate cert : m_certificateChain)
            certsLength += cert.getEncoded().length;
        // room for the CMS blob, whose exact size is known only once the code directory is hashed
        int datasize = (12 + 4 * 8 + cdLength + m_requirements.length + m_entitlementsBlob.length + 8 + certsLength + 4096 + 15) & ~15;
        // datasize adds the SuperBlob header and four index entries (12 + 32), the blobs, the CMS
        // blob header, the certificates and 4096 spare bytes, then rounds up to a multiple of 16.
        // It must fit both the reserved size and the file.
        if (datasize > le.getInt(cmd + 12) || dataoff + datasize > file.length)
            throw new IOException(m_macho.getName() + " has no room for a code signature");
        // The command's size is rewritten to the computed value, which the check above keeps
        // within the reserved size.
        le.putInt(cmd + 12, datasize);

        ByteBuffer cd = ByteBuffer.allocate(cdLength);
        cd.putInt(0xfade0c02).putInt(cdLength).putInt(0x20100).putInt(0);
        // The hash offset points just past the special slots, so the page hashes follow them; the
        // identifier offset 48 is where ident is written, right after the header.
        cd.putInt(48 + ident.length + HASH_SIZE * m_specialSlots.length).putInt(48);
        cd.putInt(m_specialSlots.length).putInt(nCodeSlots).putInt(dataoff);
        cd.put((byte) HASH_SIZE).put((byte) 1).put((byte) 0).put((byte) 12).putInt(0).putInt(0);
        cd.put(ident);
        for (byte[] slot : m_specialSlots)
            cd.put(slot);
        // Only the bytes before dataoff are hashed, so the signature area never covers itself.
        for (int page = 0; page < dataoff; page += PAGE_SIZE) {
            MessageDigest md = sha1();
            md.update(file, page, Math.min(PAGE_SIZE, dataoff - page));
            cd.put(md.digest());
        }
        // The CMS signature covers the finished code directory, so it can only be made after every
        // page hash is in place.
        byte[] cms = blob(0xfade0b01, cmsSign(cd.array()));

        byte[][] blobs = { cd.array(), m_requirements, m_entitlementsBlob, cms };
        int[] types = { 0, 2, 5, 0x10000 };
        // sb is a view of the file array starting at dataoff, so the writes below land in file and
        // Files.write saves them.
        ByteBuffer sb = ByteBuffer.wrap(file, dataoff, datasize).slice();
        // Blobs start after the 12-byte SuperBlob header and one 8-byte index entry per blob: 12 +
        // 8 * 4 = 44 here.
        int offset = 12 + 8 * blobs.length;
        sb.putInt(0xfade0cc0).putInt(0).putInt(blobs.length);
        for (int i = 0; i < blobs.length; i++) {
            sb.putInt(types[i]).putInt(offset);
            offset += blobs[i].length;
        }
        // The spare room only estimated the CMS size; a larger signature is rejected here before
        // the blobs are copied.
        if (offset > datasize)
            throw new IOException(m_macho.getName() + " has no room for a code signature");
        // The SuperBlob's total length at offset 4 is patched once the real end is known.
        sb.putInt(4, offset);
        for (byte[] b : blobs)
            sb.put(b);
        Files.write(m_macho.toPath(), file);
    }

    public void updateInfoPlistDigest(byte[] bytes, int numBytes)
    {
        m_infoPlistDigest.update(bytes, 0, numBytes);
    }

    public void updateCodeResourcesDigest(byte[] bytes, int numBytes)
    {
        m_codeResourcesDigest.update(bytes, 0, numBytes);
    }

    public void setEntitlementsPlist(EntitlementsPlist plist)
    {
        m_entitlements = plist;
    }

    public void setAppIdentifier(String id)
    {
        m_appIdentifier = id;
    }

    private byte[] cmsSign(byte[] data) throws IOException, GeneralSecurityException
    {
        try {
            CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
            gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(m_privateKey), (X509Certificate) m_certificateChain[0]));
            gen.addCertificates(new JcaCertStore(Arrays.asList(m_certificateChain)));
            // With false, the signature is detached: the code directory is signed but not embedded
            // in the CMS data.
            return gen.generate(new CMSProcessableByteArray(data), false).getEncoded();
        } catch (OperatorCreationException | CMSException e) {
            throw new GeneralSecurityException(e.getMessage(), e);
        }
    }

    /** A code signing blob: big-endian magic, length, payload. */
    private static byte[] blob(int magic, byte[] payload)
    {
        // The length counts the 8 header bytes; a 4-byte payload gives a 12-byte blob.
        return ByteBuffer.allocate(8 + payload.length).putInt(magic).putInt(8 + payload.length).put(payload).array();
    }

    private static MessageDigest sha1()
    {
        // Every Java platform must provide SHA-1, so the checked exception is turned into an
        // unchecked one.
        try {
            return MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static final int LC_CODE_SIGNATURE = 0x1d;
    private static final int PAGE_SIZE = 4096;
    private static final int HASH_SIZE = 20;

    private final MessageDigest m_infoPlistDigest;
    private final MessageDigest m_codeResourcesDigest;
    private EntitlementsPlist m_entitlements;
    private String m_appIdentifier;
    private File m_macho;
    private byte[] m_requirements;
    private byte[] m_entitlementsBlob;
    private byte[][] m_specialSlots;
}
