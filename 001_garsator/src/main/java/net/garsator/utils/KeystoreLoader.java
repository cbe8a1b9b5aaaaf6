/*
 * Creates and reads a PKCS12 keystore file and acts as a small certificate authority over it. It
 * generates RSA key pairs with self-signed certificates, imports keys and trusted certificates,
 * builds PKCS#10 requests from a stored key, and issues certificates for requests with a stored CA
 * key. No keystore object is kept between calls: every public method reaches load, and methods
 * that change an entry rewrite the whole file through save. The same password protects the file
 * and every private key entry, which is why getClientKeyPair and sign can recover keys with it.
 * Self-signed and issued certificates are both built by buildCertificate.
 */
package net.garsator.utils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.logging.Logger;

import net.garsator.agent.StaticFields;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

/**
 * Static operations on a PKCS12 keystore file. Each call opens the file with the password, acts,
 * and saves when it changed something; a missing file is an empty keystore. Certificates travel as
 * Base64 DER, private keys as Base64 PKCS#8 and CSRs as Base64 DER PKCS#10.
 */
public class KeystoreLoader {

    private static final Logger logger = Logger.getLogger(KeystoreLoader.class.getName());
    /**
     * Used both to generate new key pairs and, in setClientKeyPair, to parse imported PKCS#8 keys,
     * so imported keys must be RSA too.
     */
    private static final String KEY_ALGORITHM = "RSA";
    /**
     * Modulus length in bits of each generated key pair; imported keys keep whatever size they
     * have.
     */
    private static final int KEY_SIZE = 2048;
    /**
     * Signs both certificates and CSRs; being RSA-based, it has to stay in step with
     * KEY_ALGORITHM, since the signing keys are the generated or imported RSA keys.
     */
    private static final String SIGNATURE_ALGORITHM = "SHA256withRSA";

    private KeystoreLoader() {
    }

    /**
     * Uses password both for the file's integrity and for decryption; a missing file becomes an
     * empty keystore, which lets the first create or setCA start from nothing. A wrong password
     * surfaces as IOException from KeyStore.load.
     */
    private static KeyStore load(String path, String password)
            throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        File file = new File(path);
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                keyStore.load(in, password.toCharArray());
            }
        } else {
            // load(null, null) is required before an empty KeyStore can be used; without it every
            // later call throws KeyStoreException as uninitialised.
            keyStore.load(null, null);
        }
        return keyStore;
    }

    /**
     * Writes the whole keystore over path, replacing the previous file, so callers must save the
     * same keystore they loaded and changed in that call, or entries written by another call in
     * between are lost.
     */
    private static void save(KeyStore keyStore, String path, String password)
            throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException {
        File file = new File(path);
        // Parent directories are created first, so a path in a directory that does not exist yet
        // still works; the null check covers a path with no parent.
        if (file.getAbsoluteFile().getParentFile() != null) {
            file.getAbsoluteFile().getParentFile().mkdirs();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            keyStore.store(out, password.toCharArray());
        }
    }

    /**
     * Decodes standard Base64, not MIME, into DER and parses it as X.509, so PEM text with header
     * lines or line breaks is rejected; bad Base64 throws IllegalArgumentException and bad DER
     * throws CertificateException.
     */
    private static X509Certificate decodeCertificate(String base64) throws CertificateException {
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(base64)));
    }

    /**
     * Builds the name in the fixed order CN, O, OU, L, ST, C, skipping any part that is null or
     * empty: only commonName "agent" and country "IT" gives CN=agent,C=IT, and all parts empty
     * gives an empty name.
     */
    private static X500Name buildName(String commonName, String organization, String unit, String locality,
            String state, String country) {
        X500NameBuilder builder = new X500NameBuilder(BCStyle.INSTANCE);
        String[] values = { commonName, organization, unit, locality, state, country };
        ASN1ObjectIdentifier[] types = { BCStyle.CN, BCStyle.O, BCStyle.OU, BCStyle.L, BCStyle.ST, BCStyle.C };
        for (int i = 0; i < values.length; i++) {
            if (values[i] != null && !values[i].isEmpty()) {
                builder.addRDN(types[i], values[i]);
            }
        }
        return builder.build();
    }

    /**
     * Collects at most one URI, one DNS name and one IP address, each only when non-empty; it
     * returns null rather than an empty GeneralNames so that buildCertificate leaves the extension
     * out entirely.
     */
    private static GeneralNames alternativeNames(String uri, String dns, String ip) {
        List<GeneralName> names = new ArrayList<>();
        if (uri != null && !uri.isEmpty()) {
            names.add(new GeneralName(GeneralName.uniformResourceIdentifier, uri));
        }
        if (dns != null && !dns.isEmpty()) {
            names.add(new GeneralName(GeneralName.dNSName, dns));
        }
        if (ip != null && !ip.isEmpty()) {
            names.add(new GeneralName(GeneralName.iPAddress, ip));
        }
        return names.isEmpty() ? null : new GeneralNames(names.toArray(new GeneralName[0]));
    }

    /**
     * Shared by self-signed creation, where issuer equals subject and signer is the subject's own
     * key, and by CA signing, where issuer is the CA subject and signer the CA key.
     */
    private static X509Certificate buildCertificate(X500Name issuer, PrivateKey signer, X500Name subject,
            PublicKey publicKey, int validityDays, boolean isCa, String crlDistributionPoints,
            GeneralNames alternativeNames) throws IOException, OperatorCreationException, CertificateException {
        long now = System.currentTimeMillis();
        // The serial is a random non-negative 64-bit number and validity starts one minute (60000
        // ms) before now. The day count is widened to long before multiplying: 365 days gives 365
        // * 24 * 3600 * 1000 = 31,536,000,000 ms, far above the int limit of 2,147,483,647, where
        // int arithmetic would wrap.
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuer,
                new BigInteger(64, new SecureRandom()), new Date(now - 60000L),
                new Date(now + validityDays * 24L * 3600L * 1000L), subject, publicKey);
        // Basic constraints are always present and marked critical; isCa alone decides whether the
        // certificate may act as a CA, with no path length limit.
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(isCa));
        if (alternativeNames != null) {
            builder.addExtension(Extension.subjectAlternativeName, false, alternativeNames);
        }
        // The whole crlDistributionPoints string becomes one URI in one distribution point; it is
        // not split into several.
        if (crlDistributionPoints != null && !crlDistributionPoints.isEmpty()) {
            DistributionPointName name = new DistributionPointName(
                    new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, crlDistributionPoints)));
            builder.addExtension(Extension.cRLDistributionPoints, false,
                    new CRLDistPoint(new DistributionPoint[] { new DistributionPoint(name, null, null) }));
        }
        // Converts the BouncyCastle holder into a JCA X509Certificate so it can be put into the
        // KeyStore and encoded by callers.
        return new JcaX509CertificateConverter()
                .getCertificate(builder.build(new JcaContentSignerBuilder(SIGNATURE_ALGORITHM).build(signer)));
    }

    /**
     * Writes a new keystore file holding only the one self-signed entry.
     */
    public static boolean create(String commonName, String organization, String unit, String locality,
            String state, String country, String uri, String dns, String ip, String alias, String path,
            String password, boolean isCa, String crlDistributionPoints, int validityDays)
            throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException,
            OperatorCreationException {
        // Deleting the file first means createSelfSignedCert loads an empty keystore, so every
        // earlier alias is dropped; a file that cannot be deleted throws IOException.
        Files.deleteIfExists(Paths.get(path));
        return createSelfSignedCert(commonName, organization, unit, locality, state, country, uri, dns, ip, alias,
                path, password, isCa, crlDistributionPoints, validityDays);
    }

    /**
     * Adds a new key pair under alias, with a self-signed certificate.
     */
    public static boolean createSelfSignedCert(String commonName, String organization, String unit,
            String locality, String state, String country, String uri, String dns, String ip, String alias,
            String path, String password, boolean isCa, String crlDistributionPoints, int validityDays)
            throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException,
            OperatorCreationException {
        // An existing keystore is kept and the entry is added to it.
        KeyStore keyStore = load(path, password);
        KeyPairGenerator generator = KeyPairGenerator.getInstance(KEY_ALGORITHM);
        generator.initialize(KEY_SIZE);
        KeyPair pair = generator.generateKeyPair();
        // The same name serves as subject and issuer, and the new private key signs its own public
        // key, which makes the certificate self-signed.
        X500Name name = buildName(commonName, organization, unit, locality, state, country);
        X509Certificate certificate = buildCertificate(name, pair.getPrivate(), name, pair.getPublic(),
                validityDays, isCa, crlDistributionPoints, alternativeNames(uri, dns, ip));
        // setKeyEntry replaces any entry already under alias. The key is protected with the
        // keystore password, the one getClientKeyPair and sign use to recover it, and the chain
        // holds just the self-signed certificate.
        keyStore.setKeyEntry(alias, pair.getPrivate(), password.toCharArray(), new Certificate[] { certificate });
        save(keyStore, path, password);
        // True on every normal path; failures arrive as exceptions, never as false.
        return true;
    }

    /**
     * The certificate under alias as PEM text, or null when there is none.
     */
    public static String getCertCaAsPem(String alias, String path, String password) throws UnrecoverableKeyException,
            NoSuchAlgorithmException, CertificateException, KeyStoreException, IOException {
        // Works for any alias, not only a CA: a key entry yields the first certificate of its
        // chain, a trusted entry its certificate.
        X509Certificate certificate = getClientCertificate(alias, path, password);
        if (certificate == null) {
            return null;
        }
        // The MIME encoder breaks the Base64 text into 64-character lines joined by \n, as PEM
        // expects; the newline before the END line is added here because the encoder writes no
        // trailing separator.
        return "-----BEGIN CERTIFICATE-----\n"
                + Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII))
                        .encodeToString(certificate.getEncoded())
                + "\n-----END CERTIFICATE-----\n";
    }

    public static X509Certificate getClientCertificate(String alias, String path, String password)
            throws UnrecoverableKeyException, NoSuchAlgorithmException, CertificateException, KeyStoreException,
            IOException {
        // KeyStore.getCertificate returns null for an unknown alias, which the callers in this
        // class use as the not-found signal.
        return (X509Certificate) load(path, password).getCertificate(alias);
    }

    public static String getClientCertificateBase64(String alias, String path, String password)
            throws UnrecoverableKeyException, NoSuchAlgorithmException, CertificateException, KeyStoreException,
            IOException {
        X509Certificate certificate = getClientCertificate(alias, path, password);
        // Standard single-line Base64 of the DER encoding, the form decodeCertificate reads back.
        return certificate == null ? null : Base64.getEncoder().encodeToString(certificate.getEncoded());
    }

    /**
     * The private key under alias with the public key of its certificate, or null when alias holds
     * no key.
     */
    public static KeyPair getClientKeyPair(String alias, String path, String password)
            throws UnrecoverableKeyException, NoSuchAlgorithmException, CertificateException, KeyStoreException,
            IOException {
        KeyStore keyStore = load(path, password);
        // getKey returns null for an unknown alias and for a trusted-certificate entry, so both
        // give null below; a wrong key password throws UnrecoverableKeyException instead.
        Key key = keyStore.getKey(alias, password.toCharArray());
        Certificate certificate = keyStore.getCertificate(alias);
        // A certificate is required too, because the public half of the pair is taken from it
        // rather than stored separately.
        if (!(key instanceof PrivateKey) || certificate == null) {
            return null;
        }
        return new KeyPair(certificate.getPublicKey(), (PrivateKey) key);
    }

    /**
     * A CSR for the key under alias: the subject of its certificate with organization and unit
     * replaced, and the same subject alternative names.
     */
    public static PKCS10CertificationRequest getPKCS10CertificationRequest(String alias, String path,
            String password, String organization, String unit) throws UnrecoverableKeyException,
            NoSuchAlgorithmException, CertificateException, KeyStoreException, IOException,
            OperatorCreationException {
        // A missing or certificate-only alias gives null before the keystore is read a second time
        // for the certificate.
        KeyPair pair = getClientKeyPair(alias, path, password);
        if (pair == null) {
            return null;
        }
        X509Certificate certificate = getClientCertificate(alias, path, password);
        X500NameBuilder subject = new X500NameBuilder(BCStyle.INSTANCE);
        // Each RDN of the stored subject is copied in order by its first attribute. Organization
        // and unit only replace existing O and OU values and are never added: subject
        // CN=agent,O=old with organization "new" and unit "ops" becomes CN=agent,O=new. A null
        // organization or unit keeps the stored value.
        for (RDN rdn : X500Name.getInstance(certificate.getSubjectX500Principal().getEncoded()).getRDNs()) {
            ASN1ObjectIdentifier type = rdn.getFirst().getType();
            if (BCStyle.O.equals(type) && organization != null) {
                subject.addRDN(type, organization);
            } else if (BCStyle.OU.equals(type) && unit != null) {
                subject.addRDN(type, unit);
            } else {
                subject.addRDN(rdn.getFirst());
            }
        }
        PKCS10CertificationRequestBuilder builder = new JcaPKCS10CertificationRequestBuilder(subject.build(),
                pair.getPublic());
        // getExtensionValue returns the value wrapped in an OCTET STRING, so it is unwrapped
        // before GeneralNames parses it; the names go into the PKCS#9 extensionRequest attribute,
        // which is where sign looks for them.
        byte[] alternativeNames = certificate.getExtensionValue(Extension.subjectAlternativeName.getId());
        if (alternativeNames != null) {
            ExtensionsGenerator extensions = new ExtensionsGenerator();
            extensions.addExtension(Extension.subjectAlternativeName, false,
                    GeneralNames.getInstance(org.bouncycastle.asn1.ASN1OctetString.getInstance(alternativeNames)
                            .getOctets()));
            builder.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, extensions.generate());
        }
        // The request is signed with the alias's own private key, matching the public key it
        // carries.
        return builder.build(new JcaContentSignerBuilder(SIGNATURE_ALGORITHM).build(pair.getPrivate()));
    }

    public static String getPKCS10CertificationRequestBase64(String alias, String path, String password,
            String organization, String unit) throws UnrecoverableKeyException, NoSuchAlgorithmException,
            CertificateException, KeyStoreException, IOException, OperatorCreationException {
        PKCS10CertificationRequest csr = getPKCS10CertificationRequest(alias, path, password, organization, unit);
        // Standard Base64 DER, the form the String overload of signCertificateBase64 decodes.
        return csr == null ? null : Base64.getEncoder().encodeToString(csr.getEncoded());
    }

    public static PrivateKey getPrivateKey(String alias, String path, String password)
            throws UnrecoverableKeyException, NoSuchAlgorithmException, CertificateException, KeyStoreException,
            IOException {
        KeyPair pair = getClientKeyPair(alias, path, password);
        return pair == null ? null : pair.getPrivate();
    }

    public static String getPrivateKeyBase64(String alias, String path, String password)
            throws UnrecoverableKeyException, NoSuchAlgorithmException, CertificateException, KeyStoreException,
            IOException {
        PrivateKey key = getPrivateKey(alias, path, password);
        return key == null ? null : Base64.getEncoder().encodeToString(key.getEncoded());
    }

    /**
     * The aliases of the keystore.
     */
    public static List<String> listCertificate(String path, String password)
            throws NoSuchAlgorithmException, CertificateException, KeyStoreException, IOException {
        // Lists key and trusted entries alike; a missing file gives an empty list because load
        // returns an empty keystore.
        return Collections.list(load(path, password).aliases());
    }

    /**
     * Stores the Base64 certificate under alias as a trusted entry; false when that fails.
     */
    public static boolean setCA(String crt, String alias, String path, String password) {
        // Every failure, including bad Base64 or a wrong password, is logged with at most
        // NUMBER_OF_LINE_STACKTRACE frames per cause and turned into false.
        try {
            KeyStore keyStore = load(path, password);
            // setCertificateEntry replaces a trusted entry under alias but throws when alias holds
            // a key entry, which also ends in false.
            keyStore.setCertificateEntry(alias, decodeCertificate(crt));
            save(keyStore, path, password);
            return true;
        } catch (Exception e) {
            logger.severe(LogUtils.stackTraceToString(e, StaticFields.NUMBER_OF_LINE_STACKTRACE));
            return false;
        }
    }

    /**
     * Stores the Base64 PKCS#8 RSA key with the Base64 certificate under alias; false when that
     * fails.
     */
    public static boolean setClientKeyPair(String key, String crt, String alias, String path, String password)
            throws NoSuchAlgorithmException {
        // The RSA KeyFactory is created outside the try, so its NoSuchAlgorithmException reaches
        // the caller while every later failure becomes false.
        KeyFactory keyFactory = KeyFactory.getInstance(KEY_ALGORITHM);
        try {
            // key must be standard Base64 of an unencrypted PKCS#8 RSA private key.
            PrivateKey privateKey = keyFactory.generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(key)));
            KeyStore keyStore = load(path, password);
            // As in createSelfSignedCert, the key gets the keystore password and the chain holds
            // only the given certificate; any entry under alias is replaced.
            keyStore.setKeyEntry(alias, privateKey, password.toCharArray(),
                    new Certificate[] { decodeCertificate(crt) });
            save(keyStore, path, password);
            return true;
        } catch (Exception e) {
            logger.severe(LogUtils.stackTraceToString(e, StaticFields.NUMBER_OF_LINE_STACKTRACE));
            return false;
        }
    }

    /**
     * Issues the certificate for the public wrappers and lets every failure propagate to them.
     */
    private static X509Certificate sign(PKCS10CertificationRequest csr, String targetAlias, int validity,
            String caAlias, String path, String password, PrivateKey privateKey, boolean isCa,
            String crlDistributionPoints) throws IOException, UnrecoverableKeyException, OperatorCreationException,
            KeyStoreException, NoSuchAlgorithmException, CertificateException {
        KeyStore keyStore = load(path, password);
        X509Certificate caCertificate = (X509Certificate) keyStore.getCertificate(caAlias);
        // An explicit privateKey takes precedence over the key stored under caAlias; the CA
        // certificate must still exist under caAlias because it supplies the issuer name.
        PrivateKey signer = privateKey != null ? privateKey
                : (PrivateKey) keyStore.getKey(caAlias, password.toCharArray());
        // Also covers caAlias being a trusted entry without a key when no privateKey was passed.
        if (caCertificate == null || signer == null) {
            throw new KeyStoreException("no certificate authority under " + caAlias);
        }
        GeneralNames alternativeNames = null;
        // Only subject alternative names are taken from the request's extensionRequest attributes,
        // from the first value of each; with several attributes the last one wins, and a request
        // without them leaves null, so no such extension is written.
        for (Attribute attribute : csr.getAttributes(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest)) {
            alternativeNames = GeneralNames.fromExtensions(
                    Extensions.getInstance(attribute.getAttrValues().getObjectAt(0)), Extension.subjectAlternativeName);
        }
        PublicKey publicKey;
        try {
            // An unreadable public key in the request becomes a KeyStoreException, so callers see
            // one exception type for bad keystore data and bad requests.
            publicKey = new JcaPKCS10CertificationRequest(csr).getPublicKey();
        } catch (InvalidKeyException e) {
            throw new KeyStoreException("invalid key in the request", e);
        }
        // Issuer is the CA certificate's subject and subject is copied unchanged from the request;
        // validity counts days.
        X509Certificate certificate = buildCertificate(
                X500Name.getInstance(caCertificate.getSubjectX500Principal().getEncoded()), signer, csr.getSubject(),
                publicKey, validity, isCa, crlDistributionPoints, alternativeNames);
        // The certificate is stored as a trusted entry under targetAlias only when targetAlias is
        // not a key entry, so an existing private key there is never overwritten; in that case the
        // file is left as it was and the certificate is only returned.
        if (!keyStore.isKeyEntry(targetAlias)) {
            keyStore.setCertificateEntry(targetAlias, certificate);
            save(keyStore, path, password);
        }
        return certificate;
    }

    /**
     * Issues a certificate for csr signed by the key of caAlias; null when that fails.
     */
    public static X509Certificate signCertificate(PKCS10CertificationRequest csr, String targetAlias,
            int validity, String caAlias, String path, String password, boolean isCa,
            String crlDistributionPoints) {
        // A null privateKey makes sign use the key stored under caAlias.
        return signCertificate(csr, targetAlias, validity, caAlias, path, password, null, isCa,
                crlDistributionPoints);
    }

    /**
     * Issues a certificate for csr under the CA of caAlias, signed by privateKey; null when that
     * fails.
     */
    public static X509Certificate signCertificate(PKCS10CertificationRequest csr, String targetAlias,
            int validity, String caAlias, String path, String password, PrivateKey privateKey, boolean isCa,
            String crlDistributionPoints) {
        try {
            // Any exception is logged and turned into null, so callers must check the result.
            return sign(csr, targetAlias, validity, caAlias, path, password, privateKey, isCa, crlDistributionPoints);
        } catch (Exception e) {
            logger.severe(LogUtils.stackTraceToString(e, StaticFields.NUMBER_OF_LINE_STACKTRACE));
            return null;
        }
    }

    public static String signCertificateBase64(PKCS10CertificationRequest csr, String targetAlias, int validity,
            String caAlias, String path, String password, boolean isCa, String crlDistributionPoints)
            throws IOException, UnrecoverableKeyException, OperatorCreationException, KeyStoreException,
            NoSuchAlgorithmException, CertificateException, NoSuchProviderException, CMSException {
        // Unlike signCertificate, failures here are thrown instead of logged, and the result is
        // the standard Base64 of the DER certificate.
        return Base64.getEncoder().encodeToString(sign(csr, targetAlias, validity, caAlias, path, password, null,
                isCa, crlDistributionPoints).getEncoded());
    }

    public static String signCertificateBase64(String csr, String targetAlias, int validity, String caAlias,
            String path, String password, boolean isCa, String crlDistributionPoints)
            throws IOException, UnrecoverableKeyException, OperatorCreationException, KeyStoreException,
            NoSuchAlgorithmException, CertificateException, NoSuchProviderException, ClassNotFoundException,
            CMSException {
        // csr is standard Base64 of a DER PKCS#10 request, as getPKCS10CertificationRequestBase64
        // produces; malformed DER throws IOException from the request constructor.
        return signCertificateBase64(new PKCS10CertificationRequest(Base64.getDecoder().decode(csr)), targetAlias,
                validity, caAlias, path, password, isCa, crlDistributionPoints);
    }
}
