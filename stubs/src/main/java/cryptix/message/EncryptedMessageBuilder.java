// Stand-in for outside code that isn't served: Cryptix's builder of encrypted messages. BouncyCastle
// encrypts the contents with AES-256 (with an integrity packet) to each recipient's encryption key.
// Only the "OpenPGP" format exists; it is answered without a JCA lookup.
package cryptix.message;

import cryptix.pki.KeyBundle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.bouncycastle.bcpg.CompressionAlgorithmTags;
import org.bouncycastle.bcpg.SignatureSubpacketTags;
import org.bouncycastle.bcpg.SymmetricKeyAlgorithmTags;
import org.bouncycastle.bcpg.sig.KeyFlags;
import org.bouncycastle.openpgp.PGPCompressedDataGenerator;
import org.bouncycastle.openpgp.PGPEncryptedDataGenerator;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.operator.bc.BcPGPDataEncryptorBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPublicKeyKeyEncryptionMethodGenerator;

/**
 * Collects the contents and one encryption key per added bundle. On build it may ZIP-compress the
 * encoded contents, then encrypts them once to all recipients. init, addRecipient and setAttribute
 * may come in any order before build, which fails if the contents or all recipients are missing.
 */
public class EncryptedMessageBuilder {
    private Message contents;
    private final List<PGPPublicKey> recipients = new ArrayList<PGPPublicKey>();
    private boolean compressed;

    private EncryptedMessageBuilder() {
    }

    public static EncryptedMessageBuilder getInstance(String format) throws NoSuchAlgorithmException {
        MessageFactory.checkFormat(format);
        return new EncryptedMessageBuilder();
    }

    public void init(Message contents) {
        this.contents = contents;
    }

    /**
     * Encrypts to the bundle's encryption key: the first one whose self-signature allows encryption,
     * else the first one that can encrypt and states no key flags. Revoked keys are passed over.
     */
    public void addRecipient(KeyBundle bundle) throws MessageException {
        PGPPublicKey key = findEncryptionKey(bundle.getPublicKeyRing());
        if (key == null) {
            throw new MessageException("The key bundle holds no key that can encrypt.");
        }
        recipients.add(key);
    }

    /**
     * The only attribute is "compressed" ("true" or Boolean.TRUE: ZIP-compress the contents).
     */
    public void setAttribute(String name, Object value) {
        if (!"compressed".equals(name)) {
            throw new IllegalArgumentException("Unknown attribute: " + name);
        }
        // Any value whose string form is not "true" (ignoring case) turns compression off, null
        // included.
        compressed = Boolean.valueOf(String.valueOf(value)).booleanValue();
    }

    public Message build() throws MessageException {
        if (contents == null) {
            throw new MessageException("The builder was not initialised with the message to encrypt.");
        }
        if (recipients.isEmpty()) {
            throw new MessageException("No recipient was added.");
        }
        try {
            byte[] inner = contents.getEncoded();
            if (compressed) {
                ByteArrayOutputStream compressedOut = new ByteArrayOutputStream();
                OutputStream zip = new PGPCompressedDataGenerator(CompressionAlgorithmTags.ZIP).open(compressedOut);
                zip.write(inner);
                zip.close();
                inner = compressedOut.toByteArray();
            }

            PGPEncryptedDataGenerator generator = new PGPEncryptedDataGenerator(
                    new BcPGPDataEncryptorBuilder(SymmetricKeyAlgorithmTags.AES_256)
                            .setWithIntegrityPacket(true)
                            .setSecureRandom(new SecureRandom()));
            for (PGPPublicKey key : recipients) {
                generator.addMethod(new BcPublicKeyKeyEncryptionMethodGenerator(key));
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            OutputStream encryptedOut = generator.open(out, inner.length);
            encryptedOut.write(inner);
            encryptedOut.close();
            return new EncryptedMessage(out.toByteArray());
        } catch (PGPException e) {
            throw new MessageException("Encrypting the message failed: " + e.getMessage(), e);
        } catch (IOException e) {
            throw new MessageException("Encrypting the message failed: " + e.getMessage(), e);
        }
    }

    private static PGPPublicKey findEncryptionKey(PGPPublicKeyRing ring) {
        long primaryKeyId = ring.getPublicKey().getKeyID();
        PGPPublicKey fallback = null;
        for (PGPPublicKey key : ring) {
            if (!key.isEncryptionKey() || key.hasRevocation()) {
                continue;
            }
            // Flags are ORed across every signature the primary key made on this key, so one
            // signature that allows encryption is enough.
            int flags = 0;
            boolean flagsStated = false;
            for (Iterator<PGPSignature> it = key.getSignatures(); it.hasNext();) {
                PGPSignature signature = it.next();
                if (signature.getKeyID() == primaryKeyId && signature.getHashedSubPackets() != null
                        && signature.getHashedSubPackets().hasSubpacket(SignatureSubpacketTags.KEY_FLAGS)) {
                    flagsStated = true;
                    flags |= signature.getHashedSubPackets().getKeyFlags();
                }
            }
            if ((flags & (KeyFlags.ENCRYPT_COMMS | KeyFlags.ENCRYPT_STORAGE)) != 0) {
                return key;
            }
            if (!flagsStated && fallback == null) {
                fallback = key;
            }
        }
        return fallback;
    }
}
