// Stand-in for outside code that isn't served: the Cryptix OpenPGP provider. The OpenPGP factories and
// builders (cryptix.message) answer getInstance("OpenPGP") without looking it up, so registering this
// provider only marks it as installed.
package cryptix.openpgp.provider;

import java.security.Provider;

public class CryptixOpenPGP extends Provider {
    public CryptixOpenPGP() {
        super("CryptixOpenPGP", "1.0", "Stand-in for the Cryptix OpenPGP provider (the work is done by BouncyCastle)");
    }
}
