// Stand-in for outside code that isn't served: a Cryptix key bundle, holding one OpenPGP key ring read
// by BouncyCastle. A bundle read from a secret key ring also holds that ring's public keys.
package cryptix.pki;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSecretKeyRing;

public class KeyBundle {
    private final PGPPublicKeyRing publicKeyRing;
    private final PGPSecretKeyRing secretKeyRing;

    // The constructors and getters below are how the stand-in's message classes reach the keys.
    public KeyBundle(PGPPublicKeyRing publicKeyRing) {
        this.publicKeyRing = publicKeyRing;
        this.secretKeyRing = null;
    }

    public KeyBundle(PGPSecretKeyRing secretKeyRing) {
        List<PGPPublicKey> publicKeys = new ArrayList<PGPPublicKey>();
        for (Iterator<PGPSecretKey> it = secretKeyRing.getSecretKeys(); it.hasNext();) {
            publicKeys.add(it.next().getPublicKey());
        }
        this.publicKeyRing = new PGPPublicKeyRing(publicKeys);
        this.secretKeyRing = secretKeyRing;
    }

    public PGPPublicKeyRing getPublicKeyRing() {
        return publicKeyRing;
    }

    /**
     * Null when the bundle was read from a public key ring.
     */
    public PGPSecretKeyRing getSecretKeyRing() {
        return secretKeyRing;
    }
}
