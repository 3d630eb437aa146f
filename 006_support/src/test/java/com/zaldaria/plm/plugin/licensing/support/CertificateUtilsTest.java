/*
 * Builds two self-signed certificates with the JDK's keytool and checks CertificateUtils' name,
 * signature and metadata helpers on them. One certificate carries metadata text with the [PLM]:
 * prefix and pipe-separated key=value pairs; the other carries text without that prefix.
 */
package com.zaldaria.plm.plugin.licensing.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

public class CertificateUtilsTest {

    private static X509Certificate licence;
    private static X509Certificate other;

    @BeforeClass
    public static void makeCertificates() throws Exception {
        licence = CertificateUtils.getCertificateFromString(
                keytoolPem("CN=Forums Licence, O=Zaldaria", "[PLM]:plmProductName=Forums|plmLicensedUsers=25"));
        other = CertificateUtils.getCertificateFromString(keytoolPem("CN=Other", "no metadata here"));
    }

    /**
     * A self-signed certificate from the JDK's keytool, as PEM text, with the given text in the
     * metadata extension (hex DER of an IA5String, as keytool takes it).
     */
    private static String keytoolPem(String dname, String comment) throws Exception {
        // The value is a DER tag byte, then one length byte taken from the character count, then
        // each byte in hex. For example, "no metadata here" has 16 characters and gives 1610
        // followed by 32 hex digits. This layout holds only for ASCII text under 128 characters.
        StringBuilder hex = new StringBuilder(String.format("16%02x", comment.length()));
        for (byte b : comment.getBytes()) {
            hex.append(String.format("%02x", b));
        }
        File store = File.createTempFile("cert", ".p12");
        // Only the name is kept, so keytool creates the store itself rather than finding an empty
        // file. It is deleted again after export.
        store.delete();
        String[] common = {"-keystore", store.getPath(), "-storepass", "changeit", "-alias", "c"};
        run(common, "-genkeypair", "-keyalg", "EC", "-dname", dname, "-ext", MetadataMapFactory.METADATA_EXT_KEY + "=" + hex);
        // -rfc exports the certificate as PEM text.
        String pem = run(common, "-exportcert", "-rfc");
        store.delete();
        return pem;
    }

    private static String run(String[] common, String... args) throws Exception {
        String keytool = System.getProperty("java.home") + "/bin/keytool";
        // The command is keytool, then the action's arguments, then the shared store options.
        String[] command = new String[1 + args.length + common.length];
        command[0] = keytool;
        System.arraycopy(args, 0, command, 1, args.length);
        System.arraycopy(common, 0, command, 1 + args.length, common.length);
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Output is read in full before waitFor, so the process cannot stall on a full pipe.
        // stderr is merged in, so any failure appears in the message.
        String output = new String(process.getInputStream().readAllBytes());
        assertEquals(output, 0, process.waitFor());
        return output;
    }

    @Test
    public void namesOfSubjectAndIssuer() {
        assertEquals("CN=Forums Licence, O=Zaldaria", CertificateUtils.getCertificateSubjectDN(licence));
        assertEquals("Forums Licence", CertificateUtils.getCertificateSubjectCN(licence));
        // Both certificates are self-signed, so issuer and subject are the same name.
        assertEquals("CN=Forums Licence, O=Zaldaria", CertificateUtils.getCertificateIssuerDN(licence));
        assertEquals("Forums Licence", CertificateUtils.getCertificateIssuerCN(licence));
    }

    @Test
    public void signatureCheck() {
        assertTrue(CertificateUtils.isCertificateSigned(licence, licence));
        // The licence certificate's signature checks against its own key but not against the other
        // certificate's key.
        assertFalse(CertificateUtils.isCertificateSigned(licence, other));
    }

    @Test
    public void metadata() {
        assertEquals(Map.of("plmProductName", "Forums", "plmLicensedUsers", "25"), MetadataMapFactory.parseCertificate(licence));
        assertEquals(Map.of(), MetadataMapFactory.parseCertificate(other));
    }
}
