package com.zaldaria.plm.plugin.licensing.support;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;

public class CertificateUtils {

    private CertificateUtils() {
    }

    /**
     * Convert a String certificate into an X509Certificate instance
     *
     * @param string the certificate to convert
     * @return X509Certificate instance of the provided string
     * @throws CertificateException when certificate cannot be generated from the string provided.
     */
    public static X509Certificate getCertificateFromString(String string) throws CertificateException {
        // The bytes go through the same parser as a file, so either PEM text or DER encoding is
        // accepted.
        return getCertificateFromStream(new ByteArrayInputStream(string.getBytes()));
    }

    /**
     * Convert a certificate filename into an X509Certificate instance. This method uses the classloader
     * from the CertificateUtils class to attempt to load the file.
     *
     * @param filename the name of the file to convert
     * @return X509Certificate instance of the provided file
     * @throws CertificateException when certificate cannot be generated from the file provided.
     */
    public static X509Certificate getCertificateFromFilename(String filename) throws CertificateException {
        return getCertificateFromFilename(filename, CertificateUtils.class.getClassLoader());
    }

    /**
     * Convert a certificate filename into an X509Certificate instance
     *
     * @param filename    the name of the file to convert
     * @param classloader the classloader to use
     * @return X509Certificate instance of the provided file
     * @throws CertificateException when certificate cannot be generated from the file provided.
     */
    public static X509Certificate getCertificateFromFilename(String filename, ClassLoader classloader) throws CertificateException {
        // The resource name is resolved by the classloader, so it is relative to the classpath
        // root and takes no leading slash.
        InputStream keyStoreStream = classloader.getResourceAsStream(filename);

        // A missing resource is reported as IllegalArgumentException rather than
        // CertificateException, so callers catching only the latter will not see it.
        if (keyStoreStream == null) {
            throw new IllegalArgumentException("Filename " + filename + " does not exist");
        }

        return getCertificateFromStream(keyStoreStream);
    }

    /**
     * Convert an InputStream into an X509Certificate
     *
     * @param is inputStream of certificate
     * @return X509Certificate instance of provided InputSteam
     * @throws CertificateException when certificate cannot be generated from the InputStream provided.
     */
    public static X509Certificate getCertificateFromStream(InputStream is) throws CertificateException {
        // The stream is always closed here, on success or failure, so callers must not reuse it
        // afterwards.
        try {
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            // An X.509 factory yields X509Certificate instances, so the cast holds.
            return (X509Certificate) factory.generateCertificate(is);
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                // failure to close the stream is ignored
            }
        }
    }

    public static X509Certificate getRootCertificate() throws CertificateException {
        // The certificate is read from the classpath again on every call.
        return getCertificateFromFilename("plm-public-certificate.pem");
    }

    /**
     * @param cert X509Certificate to return subject Distinguished Name
     * @return subject DistinguishedName
     */
    public static String getCertificateSubjectDN(X509Certificate cert) {
        return cert.getSubjectX500Principal().toString();
    }

    /**
     * @param cert X509Certificate to return subject Common Name
     * @return subject Common Name, or null if none is present
     */
    public static String getCertificateSubjectCN(X509Certificate cert) {
        return getCN(cert.getSubjectX500Principal());
    }

    private static String getCN(X500Principal principal) {
        try {
            // LdapName lists RDNs right to left, so for "CN=a, O=b, CN=c" the first match is "c".
            LdapName ln = new LdapName(principal.toString());
            for (Rdn rdn : ln.getRdns()) {
                // The attribute type is compared case-insensitively, so "cn=" also matches.
                if ("CN".equals(rdn.getType().toUpperCase())) {
                    // Escaping such as "\," is removed, so the caller gets the plain name.
                    return Rdn.unescapeValue(rdn.getValue().toString()).toString();
                }
            }
        } catch (InvalidNameException e) {
            // an unparseable name has no Common Name
        }
        return null;
    }

    /**
     * @param cert X509Certificate to return issuer Distinguished Name
     * @return issuer DistinguishedName
     */
    public static String getCertificateIssuerDN(X509Certificate cert) {
        return cert.getIssuerX500Principal().toString();
    }

    /**
     * @param cert X509Certificate to return issuer Common Name
     * @return issuer Common Name, or null if none is present
     */
    public static String getCertificateIssuerCN(X509Certificate cert) {
        return getCN(cert.getIssuerX500Principal());
    }

    /**
     * Check if a certificate has been signed by the provided certificate
     *
     * @param targetCertificate
     * @param signingCertificate
     * @return true if signingCertificate has signed targetCertificate
     */
    public static boolean isCertificateSigned(X509Certificate targetCertificate, X509Certificate signingCertificate) {
        try {
            // This checks only the signature against the key; validity dates and revocation are
            // not examined.
            targetCertificate.verify(signingCertificate.getPublicKey());
            return true;
        } catch (GeneralSecurityException e) {
            // Any failure, including a wrong key, unsupported algorithm or missing provider, reads
            // as unsigned; null arguments still throw.
            return false;
        }
    }
}
