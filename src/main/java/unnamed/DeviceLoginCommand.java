/*
 * A task that, when run, casts the inherited callback to DeviceSession and passes it every stored
 * login value, from the certificate and key bytes to the status callback. equals and hashCode
 * cover all seven fields and compare byte arrays by content. Two commands built from the same
 * values are therefore equal even when they hold different array objects. toString prints only the
 * class name.
 */
package unnamed;

import com.selrira.midapp.ast.sdk.comm.BaseTask;
import com.selrira.midapp.ast.sdk.comm.CommException;

import java.security.cert.X509Certificate;
import java.util.Arrays;

public final class DeviceLoginCommand extends BaseTask {

    private final byte[] certBytes;

    private final byte[] keyBytes;

    private final X509Certificate certificate;

    /**
     * Passed to initialize unchanged; it may be null, and both equals and hashCode handle that.
     */
    private final UpdateStatusKey callback2;

    private final SecureChars sessionData;

    private final byte[] challenge;

    private final int flags;

    public DeviceLoginCommand (final X509Certificate certificate, final byte[] certBytes,
                                  final byte[] keyBytes, final SecureChars sessionData, final byte[] challenge,
                                  final int flags, final UpdateStatusKey callback2) {
        this.certificate = certificate;
        this.certBytes = certBytes;
        this.keyBytes = keyBytes;
        this.sessionData = sessionData;
        this.challenge = challenge;
        this.flags = flags;
        this.callback2 = callback2;
    }

    @Override
    public void execute() throws CommException {
        ((DeviceSession) callback).initialize(certificate, certBytes, keyBytes, sessionData, challenge, flags, callback2);
    }

    @Override
    public boolean equals(Object object) {
        if (object instanceof DeviceLoginCommand) {
            DeviceLoginCommand command = (DeviceLoginCommand) object;
            // sessionData and certificate are dereferenced on this side, so they must be non-null;
            // only callback2 may be null, and then it matches only null.
            return sessionData.equals(command.sessionData)
                    && Arrays.equals(challenge, command.challenge)
                    && flags == command.flags
                    && certificate.equals(command.certificate)
                    && Arrays.equals(certBytes, command.certBytes)
                    && Arrays.equals(keyBytes, command.keyBytes)
                    && (callback2 != null ? callback2.equals(command.callback2)
                                             : command.callback2 == null);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal commands hash equally. Arrays.hashCode gives
        // each array a value from its contents, and the multiplier is 31 for the first step and 13
        // after it.
        int hash = 17;
        hash = 31 * hash + sessionData.hashCode();
        hash = 13 * hash + Arrays.hashCode(challenge);
        hash = 13 * hash + flags;
        hash = 13 * hash + certificate.hashCode();
        hash = 13 * hash + Arrays.hashCode(certBytes);
        hash = 13 * hash + Arrays.hashCode(keyBytes);
        hash = 13 * hash + (callback2 != null ? callback2.hashCode() : 0);
        return hash;
    }

    @Override
    public String toString() {
        // Only the class name is printed, which keeps key bytes, session data and the challenge
        // out of logs and messages.
        return getClass().getSimpleName();
    }
}
