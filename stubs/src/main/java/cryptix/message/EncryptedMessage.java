// Stand-in for outside code that isn't served: a Cryptix encrypted message. It keeps the OpenPGP packets
// and decrypts them with BouncyCastle, using a secret key of the bundle and its passphrase.
package cryptix.message;

import cryptix.pki.KeyBundle;

import java.io.IOException;
import java.security.UnrecoverableKeyException;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.openpgp.PGPEncryptedData;
import org.bouncycastle.openpgp.PGPEncryptedDataList;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPPrivateKey;
import org.bouncycastle.openpgp.PGPPublicKeyEncryptedData;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSecretKeyRing;
import org.bouncycastle.openpgp.bc.BcPGPObjectFactory;
import org.bouncycastle.openpgp.operator.bc.BcPBESecretKeyDecryptorBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPDigestCalculatorProvider;
import org.bouncycastle.openpgp.operator.bc.BcPublicKeyDataDecryptorFactory;

/**
 * Keeps the packet bytes and parses them again on each decrypt. It skips to the first encrypted
 * data list and picks the first public-key packet whose key ID the bundle's secret ring holds. It
 * unlocks that key with the passphrase, then decrypts and checks integrity. It returns the first
 * literal message inside, else the first message of any kind.
 */
public class EncryptedMessage extends Message {
    private final byte[] encoded;

    EncryptedMessage(byte[] encoded) {
        this.encoded = encoded;
    }

    public byte[] getEncoded() {
        return encoded.clone();
    }

    /**
     * Gives the message that was encrypted: a LiteralMessage for plain contents.
     */
    public Message decrypt(KeyBundle bundle, char[] passphrase)
            throws NotEncryptedToParameterException, UnrecoverableKeyException, MessageException {
        PGPSecretKeyRing secretKeyRing = bundle.getSecretKeyRing();
        if (secretKeyRing == null) {
            throw new NotEncryptedToParameterException("The key bundle holds no secret key.");
        }
        try {
            PGPEncryptedDataList encryptedDataList = null;
            BcPGPObjectFactory factory = new BcPGPObjectFactory(encoded);
            Object object;
            while (encryptedDataList == null && (object = factory.nextObject()) != null) {
                if (object instanceof PGPEncryptedDataList) {
                    encryptedDataList = (PGPEncryptedDataList) object;
                }
            }
            if (encryptedDataList == null) {
                throw new MessageException("No encrypted data found.");
            }

            PGPPublicKeyEncryptedData encryptedData = null;
            PGPSecretKey secretKey = null;
            for (PGPEncryptedData data : encryptedDataList) {
                if (data instanceof PGPPublicKeyEncryptedData) {
                    PGPSecretKey candidate = secretKeyRing.getSecretKey(((PGPPublicKeyEncryptedData) data).getKeyIdentifier());
                    if (candidate != null) {
                        encryptedData = (PGPPublicKeyEncryptedData) data;
                        secretKey = candidate;
                        break;
                    }
                }
            }
            if (encryptedData == null) {
                throw new NotEncryptedToParameterException("The message is not encrypted to a key of this bundle.");
            }

            PGPPrivateKey privateKey;
            try {
                privateKey = secretKey.extractPrivateKey(
                        new BcPBESecretKeyDecryptorBuilder(new BcPGPDigestCalculatorProvider()).build(passphrase));
            } catch (PGPException e) {
                UnrecoverableKeyException uke = new UnrecoverableKeyException("Unlocking the secret key failed: " + e.getMessage());
                uke.initCause(e);
                throw uke;
            }

            byte[] contents = encryptedData.getDataStream(new BcPublicKeyDataDecryptorFactory(privateKey)).readAllBytes();
            if (encryptedData.isIntegrityProtected() && !encryptedData.isAEAD() && !encryptedData.verify()) {
                throw new MessageException("The message failed its integrity check.");
            }

            List<Message> messages = new ArrayList<Message>();
            MessageFactory.readMessages(contents, messages);
            for (Message message : messages) {
                if (message instanceof LiteralMessage) {
                    return message;
                }
            }
            if (messages.isEmpty()) {
                throw new MessageException("The decrypted message is empty.");
            }
            return messages.get(0);
        } catch (PGPException e) {
            throw new MessageException("Decrypting the message failed: " + e.getMessage(), e);
        } catch (IOException e) {
            throw new MessageException("Reading the encrypted message failed: " + e.getMessage(), e);
        }
    }
}
