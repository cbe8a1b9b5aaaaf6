/*
 * Declares the keystore operations the agent uses, keyed by alias, together with getters and a
 * setter for the keystore's file path and password. Many methods take the same arguments as the
 * KeystoreLoader static method of the same name, with path and password left out; getFilePath and
 * getKeystorePassword expose those two values.
 */
package net.garsator.agent.configuration.certificate;

import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;

import org.bouncycastle.pkcs.PKCS10CertificationRequest;

/**
 * A keystore holding the agent's keys and certificates, read and written by alias. Certificates
 * travel as Base64 DER, private keys as Base64 PKCS#8 and CSRs as Base64 DER PKCS#10.
 */
public interface KeystoreWrapper {

    boolean check(String targetAlias);

    /**
     * Same parameters in the same order as KeystoreLoader.create and createSelfSignedCert, minus
     * path and password.
     */
    boolean create(String commonName, String organization, String unit, String locality, String state,
            String country, String uri, String dns, String ip, String alias, boolean isCa,
            String crlDistributionPoints, int validityDays);

    boolean createSelfSignedCert(String commonName, String organization, String unit, String locality,
            String state, String country, String uri, String dns, String ip, String alias, boolean isCa,
            String crlDistributionPoints, int validityDays);

    void fromBase64(String fileContent);

    /**
     * KeystoreLoader offers alias-only lookups of this kind under the names getCertCaAsPem and
     * getClientKeyPair.
     */
    String getCaPem(String alias);

    X509Certificate getClientCertificate(String alias);

    String getClientCertificateBase64(String alias);

    String getFilePath();

    KeyPair getKeyPair(String alias);

    String getKeystorePassword();

    PKCS10CertificationRequest getPKCS10CertificationRequest(String alias, String organization, String unit);

    /**
     * Takes exactly the parameters of getPKCS10CertificationRequest above and returns a String
     * instead of the request object.
     */
    String getPKCS10CertificationRequestBase64(String alias, String organization, String unit);

    PrivateKey getPrivateKey(String alias);

    String getPrivateKeyBase64(String alias);

    List<String> listCertificate();

    /**
     * Named setCa here but setCA in KeystoreLoader; setClientKeyPair below declares
     * NoSuchAlgorithmException, as its KeystoreLoader namesake does.
     */
    boolean setCa(String crt, String alias);

    boolean setClientKeyPair(String key, String crt, String alias) throws NoSuchAlgorithmException;

    void setKeystorePassword(String keystorePassword);

    /**
     * The two signCertificate overloads differ only by the explicit privateKey parameter.
     */
    X509Certificate signCertificate(PKCS10CertificationRequest csr, String targetAlias, int validity,
            String caAlias, boolean isCa, String crlDistributionPoints);

    X509Certificate signCertificate(PKCS10CertificationRequest csr, String targetAlias, int validity,
            String caAlias, PrivateKey privateKey, boolean isCa, String crlDistributionPoints);

    /**
     * The two signCertificateBase64 overloads take the request either as an object or as a String.
     */
    String signCertificateBase64(PKCS10CertificationRequest csr, String targetAlias, int validity, String caAlias,
            boolean isCa, String crlDistributionPoints);

    String signCertificateBase64(String csr, String targetAlias, int validity, String caAlias, boolean isCa,
            String crlDistributionPoints);

    String toBase64();
}
