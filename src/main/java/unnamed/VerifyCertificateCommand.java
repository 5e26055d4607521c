/*
 * Worker task whose work depends on the callback. A VirtualDeviceHandler is initialized with the
 * certificate, the two byte arrays and the public key, while any other callback is cast to
 * BluetoothDeviceConnection and asked to enable its adapter. cleanup disconnects the callback only
 * when it is a BluetoothDeviceConnection.
 */
package unnamed;

import com.selrira.midapp.ast.sdk.comm.CommException;
import com.selrira.midapp.ast.sdk.comm.WorkerTask;

import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;

public final class VerifyCertificateCommand extends WorkerTask {
    private X509Certificate certificate;
    private byte[] firstData;
    private byte[] secondData;
    private PublicKey publicKey;

    public VerifyCertificateCommand(X509Certificate _certificate, byte[] _firstData, byte[] _secondData, PublicKey _publicKey) {
        certificate = _certificate;
        firstData = _firstData;
        secondData = _secondData;
        publicKey = _publicKey;
    }

    /**
     * A callback that is neither type makes the cast in the else branch throw ClassCastException.
     */
    @Override protected final void doWork() throws CommException {
        if (callback instanceof VirtualDeviceHandler) {
            ((VirtualDeviceHandler) callback).initialize(certificate, firstData, secondData,
                    publicKey);
        } else {
            ((BluetoothDeviceConnection) callback).enableAdapter();
        }
    }

    @Override protected final void cleanup() {
        if (callback instanceof BluetoothDeviceConnection) {
            ((BluetoothDeviceConnection) callback).disconnect();
        }
    }

    /**
     * Certificate and key match when both are null or equal; the byte arrays are compared by
     * content with Arrays.equals, not by reference.
     */
    @Override public final boolean equals(Object o) {
        if (!(o instanceof VerifyCertificateCommand)) {
            return false;
        }
        VerifyCertificateCommand v = (VerifyCertificateCommand) o;
        return (certificate != null ? certificate.equals(v.certificate) : v.certificate == null) &&
                Arrays.equals(firstData, v.firstData) && Arrays.equals(secondData, v.secondData) &&
                (publicKey != null ? publicKey.equals(v.publicKey) : v.publicKey == null);
    }

    @Override public final int hashCode() {
        int h = 17;
        h = h * 31 + certificate.hashCode();
        h = h * 13 + Arrays.hashCode(firstData);
        h = h * 13 + Arrays.hashCode(secondData);
        h = h * 13 + publicKey.hashCode();
        return h;
    }

    @Override public final String toString() {
        // Returns only the class name, so the certificate, data arrays and key never appear in
        // this task's text.
        return getClass().getSimpleName();
    }
}
