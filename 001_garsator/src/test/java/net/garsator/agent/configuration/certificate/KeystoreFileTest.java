/*
 * Tests KeystoreFile against real files in a JUnit temporary directory. The first test builds a
 * self-signed CA and a device store, then has the CA sign the device's requests through each
 * overload. It installs the CA and a signed certificate in the device store, copies that store
 * through Base64, and finally recreates it. The second test checks that missing entries, bad input
 * and a wrong password give null or false instead of an exception.
 */
package net.garsator.agent.configuration.certificate;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.List;

import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KeystoreFileTest {

    @TempDir
    Path dir;

    /**
     * Every store lives in the test's own temporary directory and uses the same password, so a
     * store copied with fromBase64 opens with it too.
     */
    private KeystoreFile keystore(String name) {
        KeystoreFile keystore = new KeystoreFile(dir.resolve(name).toString());
        keystore.setKeystorePassword("secret");
        return keystore;
    }

    /**
     * Only the common name, alias and CA flag vary. The fixed locality, state and country reappear
     * in every subject checked below, and the final 30 becomes the CA's validity in days.
     */
    private static boolean selfSigned(KeystoreFile ks, String cn, String alias, boolean isCa) {
        return ks.createSelfSignedCert(cn, "Org", "Unit", "Imola", "EU", "IT", "https://x.example", "x.example",
                "127.0.0.1", alias, isCa, null, 30);
    }

    /**
     * Whole days between notBefore and notAfter by integer division: a span of 2592000000 ms gives
     * 2592000000 / 86400000 = 30, while a span a second shorter would give 29.
     */
    private static long days(X509Certificate certificate) {
        return (certificate.getNotAfter().getTime() - certificate.getNotBefore().getTime()) / 86400000L;
    }

    @Test
    void caSignsDeviceRequestAndEntriesComeBack() throws Exception {
        KeystoreFile ca = keystore("ca.ks");
        assertTrue(selfSigned(ca, "CA", "ca", true));
        // X509Certificate.getBasicConstraints returns -1 for a non-CA certificate and a path
        // length of zero or more for a CA, so this proves the CA flag was applied.
        assertTrue(ca.getClientCertificate("ca").getBasicConstraints() >= 0);
        assertEquals(30, days(ca.getClientCertificate("ca")));
        KeystoreFile device = keystore("device.ks");
        assertTrue(selfSigned(device, "dev-1", "agent-crt-alias", false));
        String csr = device.getPKCS10CertificationRequestBase64("agent-crt-alias", "Garsator Network", "IIoT");
        PKCS10CertificationRequest request = device.getPKCS10CertificationRequest("agent-crt-alias", "O2", "U2");
        // The request keeps the common name, locality, state and country of the self-signed
        // certificate but takes organisation and unit from the arguments.
        assertEquals("CN=dev-1,O=O2,OU=U2,L=Imola,ST=EU,C=IT", request.getSubject().toString());

        // This certificate, signed from the Base64 request with a CRL address, is the one later
        // installed in the device store.
        String signed = ca.signCertificateBase64(csr, "dev-1", 10, "ca", false, "http://crl.example/ca.crl");
        assertNotNull(ca.signCertificateBase64(request, "dev-2", 10, "ca", false, null));
        X509Certificate third = ca.signCertificate(request, "dev-3", 10, "ca", false, null);
        // This overload takes the signing key explicitly and sets the CA flag, which the
        // basic-constraints check below confirms.
        X509Certificate fourth = ca.signCertificate(request, "dev-4", 10, "ca", ca.getPrivateKey("ca"), true, null);
        third.verify(ca.getClientCertificate("ca").getPublicKey());
        fourth.verify(ca.getClientCertificate("ca").getPublicKey());
        assertEquals(-1, third.getBasicConstraints());
        assertTrue(fourth.getBasicConstraints() >= 0);
        assertEquals(10, days(third));
        // X500Principal.getName prints the same subject in reverse order compared with the
        // request's toString above.
        assertEquals("C=IT,ST=EU,L=Imola,OU=U2,O=O2,CN=dev-1", third.getSubjectX500Principal().getName());
        assertEquals(ca.getClientCertificate("ca").getSubjectX500Principal(), third.getIssuerX500Principal());
        assertNotNull(third.getSubjectAlternativeNames());

        // The CA certificate goes in first; then the device's private key is paired with the
        // CA-signed certificate under a new alias.
        assertTrue(device.setCa(ca.getClientCertificateBase64("ca"), "ca"));
        assertTrue(device.setClientKeyPair(device.getPrivateKeyBase64("agent-crt-alias"), signed, "agent-alias"));
        // check accepts the key-pair alias but not ca, which was set from a certificate alone.
        assertTrue(device.check("agent-alias"));
        assertFalse(device.check("ca"));
        assertEquals(signed, device.getClientCertificateBase64("agent-alias"));
        assertEquals(ca.getClientCertificate("ca").getSubjectX500Principal(),
                device.getClientCertificate("agent-alias").getIssuerX500Principal());
        assertArrayEquals(device.getPrivateKey("agent-crt-alias").getEncoded(),
                device.getKeyPair("agent-alias").getPrivate().getEncoded());
        assertEquals(device.getPrivateKeyBase64("agent-crt-alias"), device.getPrivateKeyBase64("agent-alias"));
        assertTrue(device.getCaPem("ca").startsWith("-----BEGIN CERTIFICATE-----\n"));
        assertTrue(List.of("agent-crt-alias", "agent-alias", "ca").containsAll(device.listCertificate()));
        assertEquals(3, device.listCertificate().size());
        // Signing also stores each issued certificate in the CA store under the name passed in, so
        // dev-1 to dev-4 appear.
        assertTrue(ca.listCertificate().containsAll(List.of("ca", "dev-1", "dev-2", "dev-3", "dev-4")));

        KeystoreFile copy = keystore("copy.ks");
        copy.fromBase64(device.toBase64());
        // fromBase64 writes exactly the bytes of the source file.
        assertArrayEquals(Files.readAllBytes(dir.resolve("device.ks")), Files.readAllBytes(dir.resolve("copy.ks")));
        assertTrue(copy.check("agent-alias"));

        // create starts a new store, so only the new alias remains afterwards.
        assertTrue(device.create("new", "O", "U", "L", "S", "C", null, null, null, "only", false, null, 5));
        assertEquals(List.of("only"), device.listCertificate());
    }

    /**
     * Each failing call returns null or false. After the password changes, every read of the
     * unchanged file fails in the same way.
     */
    @Test
    void wrongPasswordOrMissingEntryGivesNullOrFalse() throws Exception {
        KeystoreFile ks = keystore("ks.ks");
        assertTrue(selfSigned(ks, "CA", "ca", true));
        String cert = ks.getClientCertificateBase64("ca");
        assertNull(ks.getKeyPair("missing"));
        assertNull(ks.signCertificate(null, "x", 1, "missing", false, null));
        // Two bytes are not a valid certificate request, so signing yields null.
        assertNull(ks.signCertificateBase64(Base64.getEncoder().encodeToString(new byte[] { 1, 2 }), "x", 1, "ca",
                false, null));
        assertFalse(ks.setClientKeyPair(null, cert, "x"));

        ks.setKeystorePassword("wrong");
        assertFalse(ks.check("ca"));
        assertNull(ks.getKeyPair("ca"));
        assertNull(ks.getClientCertificate("ca"));
        assertNull(ks.getPrivateKeyBase64("ca"));
        assertNull(ks.getCaPem("ca"));
        assertNull(ks.listCertificate());
        assertFalse(ks.setCa(cert, "other"));
        assertNull(ks.getPKCS10CertificationRequestBase64("ca", "O", "U"));
    }
}
