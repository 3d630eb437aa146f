// Stand-in for outside code that isn't served: the Cryptix JCE provider. It offers no algorithms of its
// own; the OpenPGP stand-in does its work with BouncyCastle, which needs no registration.
package cryptix.jce.provider;

import java.security.Provider;

public class CryptixCrypto extends Provider {
    public CryptixCrypto() {
        super("CryptixCrypto", "1.0", "Stand-in for the Cryptix JCE provider (the work is done by BouncyCastle)");
    }
}
