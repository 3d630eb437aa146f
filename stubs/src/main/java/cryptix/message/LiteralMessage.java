// Stand-in for outside code that isn't served: a Cryptix literal (plain) message, written as an OpenPGP
// literal data packet by BouncyCastle.
package cryptix.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPLiteralDataGenerator;

/**
 * Stores the given byte array without copying it. Each encoding is marked binary, and
 * getBinaryData hands out only a copy.
 */
public class LiteralMessage extends Message {
    private final byte[] data;
    private final String fileName;
    private final Date modificationTime;

    LiteralMessage(byte[] data, String fileName, Date modificationTime) {
        this.data = data;
        this.fileName = fileName;
        this.modificationTime = modificationTime;
    }

    public byte[] getBinaryData() {
        return data.clone();
    }

    public byte[] getEncoded() throws MessageException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            PGPLiteralDataGenerator generator = new PGPLiteralDataGenerator();
            OutputStream literalOut = generator.open(out, PGPLiteralData.BINARY, fileName, data.length, modificationTime);
            literalOut.write(data);
            literalOut.close();
            return out.toByteArray();
        } catch (IOException e) {
            throw new MessageException("Encoding the literal message failed: " + e.getMessage(), e);
        }
    }
}
