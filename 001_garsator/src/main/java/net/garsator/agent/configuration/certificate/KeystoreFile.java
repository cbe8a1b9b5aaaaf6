/*
 * Wraps one keystore file on disk, named by a fixed path, and turns each wrapper call into a
 * static KeystoreLoader call that receives that path and the current password; the class holds no
 * loaded keystore of its own. Most methods catch the checked exceptions, log them at severe with a
 * trimmed stack trace and return null or false, so callers must test the result instead of
 * expecting an exception. setCa, setClientKeyPair and both signCertificate overloads have no
 * catch, so whatever KeystoreLoader throws reaches the caller. toBase64 and fromBase64 move the
 * whole file as one Base64 string, and each accepts the other's form.
 */
package net.garsator.agent.configuration.certificate;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.List;
import java.util.logging.Logger;

import net.garsator.agent.StaticFields;
import net.garsator.utils.KeystoreLoader;
import net.garsator.utils.LogUtils;

import org.apache.commons.io.FileUtils;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;

public class KeystoreFile implements KeystoreWrapper {
    private static final Logger logger = Logger.getLogger(
            KeystoreFile.class.getName());
    private final String filePath;
    /**
     * Starts with a fixed default; setKeystorePassword replaces it, and every later call uses the
     * new value because each method reads this field afresh when calling KeystoreLoader.
     */
    private String keystorePassword = "<KEYSTORE_PASSWORD>";

    public KeystoreFile(String keystorePath) {
        this.filePath = keystorePath;
    }

    @Override
    public boolean check(String targetAlias) {
        boolean check = false;
        try {
            if (KeystoreLoader.getClientKeyPair(targetAlias, filePath(),
                    keystorePassword) != null) {
                check = true;
            } else {
                logger.fine("Check for keystore " + filePath() + " failed, "
                        + "not found "+ targetAlias);
                StringBuilder sb = new StringBuilder();
                // listCertificate is called twice, so KeystoreLoader is asked twice; its own
                // failures come back as null, which lands in the else branch instead of the loop.
                if (listCertificate() != null) {
                    for (String value : listCertificate()) {
                        sb.append(value + "\n");
                    }
                    logger.fine("certs present in keystore:\n" +
                        sb.toString());
                } else {
                    logger.fine("no certs present in keystore");
                }
            }
        } catch (UnrecoverableKeyException | NoSuchAlgorithmException |
            CertificateException |
            KeyStoreException | IOException e) {
            logger.severe(LogUtils.stackTraceToString(e, StaticFields.NUMBER_OF_LINE_STACKTRACE));
        }
        return check;
    }

    @Override
    public boolean create(String commonName, String organization, String unit,
            String locality, String state, String country, String uri,
            String dns, String ip, String alias, boolean isCa, String crlDistributionPoints,
            int validityDays) {
        boolean check = false;
        try {
            check = KeystoreLoader.create(commonName, organization, unit,
                    locality, state, country, uri, dns, ip, alias, filePath(),
                    keystorePassword, isCa, crlDistributionPoints, validityDays);
        } catch (Exception e) {
            logger.severe(LogUtils.stackTraceToString(e, StaticFields.NUMBER_OF_LINE_STACKTRACE));
        }
        return check;
    }

    @Override
    public boolean createSelfSignedCert(String commonName, String organization,
            String unit, String locality, String state, String country, String uri, 
            String dns, String ip, String alias, boolean isCa, String crlDistributionPoints,
            int validityDays) {
        boolean result = false;
        try {
            result = KeystoreLoader.createSelfSignedCert(commonName, organization, unit,
                    locality, state, country, uri, dns, ip, alias, filePath(),
                    keystorePassword, isCa, crlDistributionPoints, validityDays);
        } catch (Exception e) {
            logger.severe(LogUtils.stackTraceToString(e, StaticFields.NUMBER_OF_LINE_STACKTRACE));
        }
        return result;
    }

    private String filePath() {
        return this.filePath;
    }

    @Override
    public void fromBase64(String fileContent) {
        byte[] data = Base64.getDecoder().decode(fileContent);
        try {
            FileUtils.writeByteArrayToFile(new File(filePath()),
                    data);
        } catch (IOException e) {
            logger.severe(LogUtils.stackTraceToString(e, StaticFields.NUMBER_OF_LINE_STACKTRACE));
        }
    }

    @Override
    public String getCaPem(String alias) {
        String result = null;
        try {
            result = KeystoreLoader.getCertCaAsPem(alias, filePath(),
                    keystorePassword);
        } catch (UnrecoverableKeyException | NoSuchAlgorithmException |
            CertificateException |
            KeyStoreException | IOException e) {
            logger.severe(LogUtils.stackTraceToString(e, StaticFields.NUMBER_OF_LINE_STACKTRACE));
        }
        return result;
    }

    @Override
    public X509Certificate getClientCertificate(String alias) {
        X509Certificate result = null;
        try {
            result = KeystoreLoader.getClientCertificate(alias, filePath(),
                    keystorePassword);
        } catch (UnrecoverableKeyException | NoSuchAlgorithmException
            | CertificateException |
            KeyStoreException | IOException e) {
            logger.severe(LogUtils.stackTraceToString(e, StaticFields.NUMBER_OF_LINE_STACKTRACE));
        }
        return result;
    }

    @Override
    public String getClientCertificateBase64(String alias) {
        String result = null;
        try {
            result = KeystoreLoader.getClientCertificateBase64(alias,
                    filePath(), keystorePassword);
            logger.fine("getClientCertificateBase64 for " + alias
                    + " -> " + result);
        } catch (UnrecoverableKeyException | NoSuchAlgorithmException |
            CertificateException |
            KeyStoreException | IOException e) {
            logger.severe(LogUtils.stackTraceToString(e, StaticFields.NUMBER_OF_LINE_STACKTRACE));
        }
        return result;
    }

    /**
     * Builds a new File on each call; it only names the path and does not require the file to
     * exist.
     */
    public File getFile() {
        return new File(this.getFilePath());
    }

    @Override
    public String getFilePath() {
        return this.filePath;
    }

    @Override
    public KeyPair getKeyPair(String alias) {
        KeyPair result = null;
        try {
            result = KeystoreLoader.getClientKeyPair(alias, filePath(),
                    keystorePassword);
        } catch (UnrecoverableKeyException | NoSuchAlgorithmException |
            CertificateException |
            KeyStoreException | IOException e) {
            logger.severe(LogUtils.stackTraceToString(e, StaticFields.NUMBER_OF_LINE_STACKTRACE));
        }
        return result;
    }

    @Override
    public String getKeystorePassword() {
        return this.keystorePassword;
    }

    @Override
    public PKCS10CertificationRequest getPKCS10CertificationRequest(String alias,
            String organization, String unit) {
        PKCS10CertificationRequest result = null;
        try {
            result = KeystoreLoader.getPKCS10CertificationRequest(alias,
                    filePath(), keystorePassword, organization, unit);
        } catch (UnrecoverableKeyException | NoSuchAlgorithmException |
            CertificateException |
            KeyStoreException | IOException | OperatorCreationException e) {
            logger.severe(LogUtils.stackTraceToString(e, StaticFields.NUMBER_OF_LINE_STACKTRACE));
        }
        return result;
    }

    @Override
    public String getPKCS10CertificationRequestBase64(String alias,
            String organization, String unit) {
        String result = null;
        try {
            result = KeystoreLoader.getPKCS10CertificationRequestBase64(alias,
                    filePath(), keystorePassword, organization, unit);
        } catch (UnrecoverableKeyException | NoSuchAlgorithmException |
            CertificateException |
            KeyStoreException | IOException | OperatorCreationException e) {
            logger.severe(LogUtils.stackTraceToString(e, StaticFields.NUMBER_OF_LINE_STACKTRACE));
        }
        return result;
    }

    @Override
    public PrivateKey getPrivateKey(String alias) {
        PrivateKey result = null;
        try {
            result = KeystoreLoader.getPrivateKey(alias, filePath(),
                    keystorePassword);
        } catch (UnrecoverableKeyException | NoSuchAlgorithmException
                | CertificateException | KeyStoreException |
                IOException e) {
            logger.severe(LogUtils.stackTraceToString(e, StaticFields.NUMBER_OF_LINE_STACKTRACE));
        }
        return result;
    }

    @Override
    public String getPrivateKeyBase64(String alias) {
        String result = null;
        try {
            result = KeystoreLoader.getPrivateKeyBase64(alias, filePath(),
                    keystorePassword);
        } catch (UnrecoverableKeyException | NoSuchAlgorithmException
                | CertificateException | KeyStoreException |
                IOException e) {
            logger.severe(LogUtils.stackTraceToString(e, StaticFields.NUMBER_OF_LINE_STACKTRACE));
        }
        return result;
    }

    @Override
    public List<String> listCertificate() {
        List<String> result = null;
        try {
            result = KeystoreLoader.listCertificate(filePath(),
                    keystorePassword);
        } catch (NoSuchAlgorithmException | CertificateException |
            KeyStoreException
                | IOException e) {
            logger.severe(LogUtils.stackTraceToString(e, StaticFields.NUMBER_OF_LINE_STACKTRACE));
        }
        return result;
    }

    @Override
    public boolean setCa(String crt, String alias) {
        return KeystoreLoader.setCA(crt, alias, filePath(), keystorePassword);
    }

    @Override
    public boolean setClientKeyPair(String key, String crt, String alias)
            throws NoSuchAlgorithmException {
        return KeystoreLoader.setClientKeyPair(key, crt, alias, filePath(),
                keystorePassword);
    }

    @Override
    public void setKeystorePassword(String keystorePassword) {
        this.keystorePassword = keystorePassword;
    }

    @Override
    public X509Certificate signCertificate(PKCS10CertificationRequest csr,
            String targetAlias, int validity, String caAlias, boolean isCa, String crlDistributionPoints) {
        return KeystoreLoader.signCertificate(csr, targetAlias, validity,
                caAlias, filePath(), keystorePassword, isCa, crlDistributionPoints);
    }

    @Override
    public X509Certificate signCertificate(PKCS10CertificationRequest csr,
            String targetAlias, int validity, String caAlias,
            PrivateKey privateKey, boolean isCa, String crlDistributionPoints) {
        return KeystoreLoader.signCertificate(csr, targetAlias, validity,
                caAlias, filePath(), keystorePassword, privateKey, isCa, crlDistributionPoints);
    }

    @Override
    public String signCertificateBase64(PKCS10CertificationRequest csr,
            String targetAlias,
            int validity, String caAlias, boolean isCa, String crlDistributionPoints) {
        String result = null;
        try {
            result = KeystoreLoader.signCertificateBase64(csr, targetAlias,
                    validity, caAlias, filePath(), keystorePassword, isCa, crlDistributionPoints);
        } catch (IOException | UnrecoverableKeyException |
            OperatorCreationException |
            KeyStoreException | NoSuchAlgorithmException | CertificateException |
            NoSuchProviderException |
            CMSException e) {
            logger.severe(LogUtils.stackTraceToString(e, StaticFields.NUMBER_OF_LINE_STACKTRACE));
        }
        return result;
    }

    @Override
    public String signCertificateBase64(String csr, String targetAlias,
            int validity,
            String caAlias, boolean isCa, String crlDistributionPoints) {
        String result = null;
        try {
            result = KeystoreLoader.signCertificateBase64(csr, targetAlias,
                    validity, caAlias, filePath(), keystorePassword, isCa, crlDistributionPoints);
        } catch (IOException | UnrecoverableKeyException |
            OperatorCreationException |
            KeyStoreException | NoSuchAlgorithmException | CertificateException |
            NoSuchProviderException | ClassNotFoundException | CMSException e) {
            logger.fine("KeystoreLoader.signCertificateBase64("
                    + csr + ", "
                    + targetAlias + ", "
                    + validity + ", "
                    + caAlias + ", "
                    + filePath() + ", "
                    + "<hidden>" + ")");
            try {
                // A decoding failure here is logged as severe, which separates a malformed request
                // from a failure later in signing.
                byte[] data = Base64.getDecoder().decode(csr);
                PKCS10CertificationRequest csrDecoded =
                        new PKCS10CertificationRequest(data);
                if (csrDecoded != null) {
                    logger.fine("CSR " + csrDecoded.getSubject().toString());
                }
            } catch (Exception e1) {
                logger.severe(LogUtils.stackTraceToString(e1, StaticFields.NUMBER_OF_LINE_STACKTRACE));
            }
            logger.severe(LogUtils.stackTraceToString(e, StaticFields.NUMBER_OF_LINE_STACKTRACE));
        }
        return result;
    }

    @Override
    public String toBase64() {
        String result = null;
        try {
            result = Base64.getEncoder().encodeToString(
                    Files.readAllBytes(Paths.get(filePath())));
        } catch (IOException e) {
            logger.severe(LogUtils.stackTraceToString(e, StaticFields.NUMBER_OF_LINE_STACKTRACE));
        }
        return result;
    }

}
