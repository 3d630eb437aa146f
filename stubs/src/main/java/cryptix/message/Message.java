// Stand-in for outside code that isn't served: a Cryptix message (key bundle, literal, encrypted or
// armoured), held as its OpenPGP packets.
package cryptix.message;

public abstract class Message {
    /**
     * The message's OpenPGP encoding: binary packets, or armoured text for an armoured message.
     */
    public abstract byte[] getEncoded() throws MessageException;
}
