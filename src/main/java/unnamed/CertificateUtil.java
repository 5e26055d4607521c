package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import org.spongycastle.asn1.x500.RDN;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x500.style.BCStyle;
import org.spongycastle.asn1.x500.style.IETFUtils;

/**
 * Checks a server certificate against the pinned certificates (a PEM text).
 */
public final class CertificateUtil {

    private CertificateUtil() {
    }

    /**
     * True when the certificate names the host (a DNS subject alternative name or, without those,
     * the common name; "*." matches one label) and is one of the pinned certificates or is signed
     * by one of them.
     */
    public static boolean verifyHostCertificate(String host, X509Certificate certificate, byte[] pinnedPem)
            throws CertificateException {
        if (host == null || !namesHost(certificate, host.toLowerCase(Locale.US))) {
            return false;
        }
        CertificateReader reader = new CertificateReader(new InputStreamReader(new ByteArrayInputStream(pinnedPem)));
        try {
            X509Certificate pinned;
            while ((pinned = (X509Certificate) reader.readCertificate()) != null) {
                if (pinned.equals(certificate)) {
                    return true;
                }
                try {
                    certificate.verify(pinned.getPublicKey());
                    return true;
                } catch (GeneralSecurityException e) {
                    // not signed by this one
                }
            }
            return false;
        } catch (IOException e) {
            return false;
        }
    }

    private static boolean namesHost(X509Certificate certificate, String host) throws CertificateParsingException {
        List<String> names = new ArrayList<String>();
        Collection<List<?>> alternativeNames = certificate.getSubjectAlternativeNames();
        if (alternativeNames != null) {
            for (List<?> name : alternativeNames) {
                // type 2 is dNSName
                if (Integer.valueOf(2).equals(name.get(0))) {
                    names.add((String) name.get(1));
                }
            }
        }
        if (names.isEmpty()) {
            X500Name subject = new X500Name(certificate.getSubjectX500Principal().getName());
            for (RDN rdn : subject.getRDNs(BCStyle.CN)) {
                names.add(IETFUtils.valueToString(rdn.getFirst().getValue()));
            }
        }
        for (String name : names) {
            String pattern = name.toLowerCase(Locale.US);
            if (pattern.equals(host)) {
                return true;
            }
            if (pattern.startsWith("*.")) {
                int dot = host.indexOf('.');
                if (dot > 0 && host.substring(dot).equals(pattern.substring(1))) {
                    return true;
                }
            }
        }
        return false;
    }
}
