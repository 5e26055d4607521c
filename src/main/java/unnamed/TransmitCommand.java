package unnamed;

import com.selrira.midapp.ast.api.enums.AstStatus;
import com.selrira.midapp.ast.sdk.comm.BaseTask;
import com.selrira.midapp.ast.sdk.comm.CommException;

import java.security.cert.X509Certificate;
import java.util.Arrays;

/**
 * The TransmitCommand implements a {@link com.selrira.midapp.ast.sdk.comm.Task} that passes the device login data to a {@link unnamed.DeviceSdkApi}.
 *
 */
public final class TransmitCommand extends BaseTask {

	private AstStatus status;

	private int counter;

	private byte[] data;

	private byte[] mac;

	private X509Certificate certificate;

	private SecureChars key;

	private byte[] signature;

	private UpdateStatusKey extra;

	/**
	 * @param status the {@link com.selrira.midapp.ast.api.enums.AstStatus}
	 * @param counter the counter value as int
	 * @param data the data as byte[]
	 * @param mac the mac as byte[]
	 * @param certificate the Certificate as {@link java.security.cert.X509Certificate}
	 * @param signature the signature as byte[]
	 * @param key the key as {@link unnamed.SecureChars}, copied
	 * @param extra the {@link unnamed.UpdateStatusKey}
	 */
	public TransmitCommand(AstStatus status, int counter, byte[] data, byte[] mac, X509Certificate certificate, byte[] signature, SecureChars key, UpdateStatusKey extra) {
		this.status = status;
		this.counter = counter;
		this.data = data;
		this.mac = mac;
		this.certificate = certificate;
		this.signature = signature;
		// The key is copied, so later changes to the caller's SecureChars do not reach this
		// command.
		this.key = new SecureChars(key);
		this.extra = extra;
	}

	/**
	 * Executes the task and begins the device login on the callback.
	 *
	 * @throws com.selrira.midapp.ast.sdk.comm.CommException if the device login fails.
	 */
	@Override
	public final void execute() throws CommException {
		DeviceSdkApi commandListener = (DeviceSdkApi) callback;
		// The status is read here but never passed to the listener; beginDeviceLogin receives
		// every other field.
		AstStatus errorCode = status;

		commandListener.beginDeviceLogin(counter, data, mac, certificate, signature, key, extra);
	}

	@Override
	public final boolean equals(Object o) {
		if (!(o instanceof TransmitCommand)) {
			return false;
		}

		TransmitCommand c = TransmitCommand.class.cast(o);
		// The certificate is compared by reference, so two equal but distinct certificate objects
		// make the commands unequal.
		return status == c.status
			&& counter == c.counter
			&& Arrays.equals(mac, c.mac)
			&& Arrays.equals(data, c.data)
			&& certificate == c.certificate
			&& Arrays.equals(signature, c.signature)
			&& key.equals(c.key)
			&& (extra != null ? extra.equals(c.extra) : c.extra == null);
	}

	@Override
	public final int hashCode() {
		int result = 17;
		// Throws NullPointerException when status, certificate or key is null, although equals
		// tolerates a null extra.
		result = 31 * result + status.hashCode();
		result = 31 * result + counter;
		result = 31 * result + Arrays.hashCode(data);
		result = 31 * result + Arrays.hashCode(mac);
		result = 31 * result + certificate.hashCode();
		result = 31 * result + Arrays.hashCode(signature);
		result = 31 * result + key.hashCode();
		result = 31 * result + (extra != null ? extra.hashCode() : 0);
		return result;
	}

	@Override
	public final String toString() {
		// Only the class name is printed, so keys, MACs and signatures never appear in logs.
		return TransmitCommand.class.getSimpleName();
	}
}
