// Stand-in for outside code that isn't served: a Cryptix message holding one key bundle (an OpenPGP
// public or secret key ring).
package cryptix.message;

import cryptix.pki.KeyBundle;

import java.io.IOException;

public class KeyBundleMessage extends Message {
    private final KeyBundle keyBundle;

    KeyBundleMessage(KeyBundle keyBundle) {
        this.keyBundle = keyBundle;
    }

    public KeyBundle getKeyBundle() {
        return keyBundle;
    }

    public byte[] getEncoded() throws MessageException {
        try {
            if (keyBundle.getSecretKeyRing() != null) {
                return keyBundle.getSecretKeyRing().getEncoded();
            }
            return keyBundle.getPublicKeyRing().getEncoded();
        } catch (IOException e) {
            throw new MessageException("Encoding the key bundle failed: " + e.getMessage(), e);
        }
    }
}
