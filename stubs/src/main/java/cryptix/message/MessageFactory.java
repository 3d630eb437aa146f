// Stand-in for outside code that isn't served: Cryptix's reader of OpenPGP messages. BouncyCastle reads
// the packets, armoured or binary. Only the "OpenPGP" format exists; it is answered without a JCA lookup.
package cryptix.message;

import cryptix.pki.KeyBundle;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.bouncycastle.openpgp.PGPCompressedData;
import org.bouncycastle.openpgp.PGPEncryptedDataList;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPMarker;
import org.bouncycastle.openpgp.PGPOnePassSignatureList;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPSecretKeyRing;
import org.bouncycastle.openpgp.PGPSignatureList;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.bc.BcPGPObjectFactory;

public class MessageFactory {
    static final String FORMAT = "OpenPGP";

    private MessageFactory() {
    }

    public static MessageFactory getInstance(String format) throws NoSuchAlgorithmException {
        checkFormat(format);
        return new MessageFactory();
    }

    static void checkFormat(String format) throws NoSuchAlgorithmException {
        if (!FORMAT.equalsIgnoreCase(format)) {
            throw new NoSuchAlgorithmException("Only the " + FORMAT + " format is available, not " + format);
        }
    }

    /**
     * Reads the whole stream (it is not closed) and gives its messages in order: a KeyBundleMessage per
     * public or secret key ring, an EncryptedMessage for encrypted data (it keeps the rest of the stream),
     * a LiteralMessage per literal data packet. Compressed data is opened; markers and signatures are
     * skipped. An empty stream gives an empty collection.
     */
    public Collection<Message> generateMessages(InputStream in) throws IOException, MessageException {
        byte[] input = in.readAllBytes();
        List<Message> messages = new ArrayList<Message>();
        if (input.length == 0) {
            return messages;
        }
        // Armoured text is decoded to its packets; binary input passes through.
        byte[] binary = PGPUtil.getDecoderStream(new ByteArrayInputStream(input)).readAllBytes();
        readMessages(binary, messages);
        return messages;
    }

    static void readMessages(byte[] binary, List<Message> messages) throws IOException, MessageException {
        BcPGPObjectFactory factory = new BcPGPObjectFactory(binary);
        Object object;
        while ((object = factory.nextObject()) != null) {
            if (object instanceof PGPPublicKeyRing) {
                messages.add(new KeyBundleMessage(new KeyBundle((PGPPublicKeyRing) object)));
            } else if (object instanceof PGPSecretKeyRing) {
                messages.add(new KeyBundleMessage(new KeyBundle((PGPSecretKeyRing) object)));
            } else if (object instanceof PGPEncryptedDataList) {
                // The encrypted packets run to the end; EncryptedMessage reads them again on decrypt.
                messages.add(new EncryptedMessage(binary));
                return;
            } else if (object instanceof PGPCompressedData) {
                try {
                    readMessages(((PGPCompressedData) object).getDataStream().readAllBytes(), messages);
                } catch (PGPException e) {
                    throw new MessageException("Opening compressed data failed: " + e.getMessage(), e);
                }
            } else if (object instanceof PGPLiteralData) {
                PGPLiteralData literal = (PGPLiteralData) object;
                byte[] data = literal.getInputStream().readAllBytes();
                messages.add(new LiteralMessage(data, literal.getFileName(), literal.getModificationTime()));
            } else if (object instanceof PGPMarker || object instanceof PGPOnePassSignatureList
                    || object instanceof PGPSignatureList) {
                continue;
            } else {
                throw new MessageException("Unsupported OpenPGP content: " + object.getClass().getSimpleName());
            }
        }
    }
}
