// Stand-in for outside code that isn't served: Cryptix's ASCII armour around a message, written by
// BouncyCastle ("-----BEGIN PGP MESSAGE-----" for an encrypted or literal message).
package cryptix.openpgp;

import cryptix.message.Message;
import cryptix.message.MessageException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.bouncycastle.bcpg.ArmoredOutputStream;

public class PGPArmouredMessage extends Message {
    private final Message message;

    public PGPArmouredMessage(Message message) {
        this.message = message;
    }

    public byte[] getEncoded() throws MessageException {
        byte[] binary = message.getEncoded();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ArmoredOutputStream armour = new ArmoredOutputStream(out);
            armour.write(binary);
            armour.close();
            return out.toByteArray();
        } catch (IOException e) {
            throw new MessageException("Armouring the message failed: " + e.getMessage(), e);
        }
    }
}
