package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Reader;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import org.spongycastle.util.io.pem.PemObject;
import org.spongycastle.util.io.pem.PemReader;

/**
 * Reads the X.509 certificates of a PEM text one after another; blocks of other types are
 * skipped.
 */
public class CertificateReader {

    private final PemReader reader;

    public CertificateReader(Reader reader) {
        this.reader = new PemReader(reader);
    }

    /**
     * The next certificate, or null at the end of the text.
     */
    public Object readCertificate() throws IOException, CertificateException {
        PemObject pem;
        while ((pem = reader.readPemObject()) != null) {
            if ("CERTIFICATE".equals(pem.getType())) {
                return CertificateFactory.getInstance("X.509")
                        .generateCertificate(new ByteArrayInputStream(pem.getContent()));
            }
        }
        return null;
    }

    public void close() throws IOException {
        reader.close();
    }
}
