// Stand-in for outside code that isn't served: Cryptix's builder of literal messages. Only the "OpenPGP"
// format exists; it is answered without a JCA lookup.
package cryptix.message;

import java.security.NoSuchAlgorithmException;
import java.util.Date;

public class LiteralMessageBuilder {
    private byte[] data;

    private LiteralMessageBuilder() {
    }

    public static LiteralMessageBuilder getInstance(String format) throws NoSuchAlgorithmException {
        MessageFactory.checkFormat(format);
        return new LiteralMessageBuilder();
    }

    public void init(byte[] contents) {
        this.data = contents.clone();
    }

    public Message build() throws MessageException {
        if (data == null) {
            throw new MessageException("The builder was not initialised with the message contents.");
        }
        // No file name, and the time of building as the modification time.
        return new LiteralMessage(data, "", new Date());
    }
}
