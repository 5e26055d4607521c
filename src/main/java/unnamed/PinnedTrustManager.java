package unnamed;

import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * This class implements a TrustManager which only accepts server certificates that verify against
 * the trusted certificates from the config storage for the given host.
 * It is used in WebView only.
 */
public class PinnedTrustManager implements X509TrustManager {

    private static final String logTag = CommonUtils.classSimpleName(PinnedTrustManager.class);

    /** Given hostname we want to connect to (used when verifying the server certificate). */
    private String host;

    /**
     * Synchronized on this instance; the host must be set before a handshake so the check runs
     * against the intended host.
     */
    protected final synchronized void setHost(String host) {
        this.host = host;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] x509Certificates, String authType) throws CertificateException {
        Logger.LOG.beginThreadBlock(logTag).
                appendCode(390).
                appendText(authType).
                appendCode(391).
                newLine();
        // Always rejects, because this manager validates only servers.
        throw new CertificateException("client authentication not supprted");
    }

    @Override
    public void checkServerTrusted(X509Certificate[] x509Certificates, String authType) throws CertificateException {
        Logger.LOG.beginThreadBlock(logTag).
                appendCode(392).
                appendText(host).newLine();

        if (x509Certificates == null || x509Certificates.length == 0) {
            // An empty or missing chain is reported as IllegalArgumentException, not
            // CertificateException.
            throw new IllegalArgumentException("null or zero-length certificate chain");
        }

        byte[] trusted;
        try {
            // The trusted certificates are read again on every handshake, so storage changes take
            // effect without rebuilding.
            trusted = ConfigStorage.INSTANCE.readTrustedCerts();
        } catch (IOException e) {
            // A storage read failure is reported with the same message as an empty chain.
            throw new IllegalArgumentException("null or zero-length certificate chain");
        }

        // Only the leaf certificate and the current host are checked against the trusted set.
        if (!CertificateUtil.verifyHostCertificate(this.host, x509Certificates[0], trusted)) {
            Logger.LOG.beginThreadBlock(logTag).
                    appendCode(393).
                    appendText(x509Certificates[0].toString()).
                    newLine();
            throw new CertificateException("not a trusted certificate");
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        Logger.LOG.beginThreadBlock(logTag).
                appendCode(394).
                newLine();
        // Returns null instead of an empty array, so no accepted issuers are advertised.
        return null;
    }

}
