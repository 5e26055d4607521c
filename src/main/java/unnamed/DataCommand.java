package unnamed;

import com.selrira.midapp.ast.sdk.comm.BaseTask;
import com.selrira.midapp.ast.sdk.comm.CommException;

/**
 * The DataCommand implements a {@link com.selrira.midapp.ast.sdk.comm.Task} to reactivate the MID.
 * 
 */
public final class DataCommand extends BaseTask{
	
	/**
	 * The secrets are stored as given, not copied, so later changes by the caller are visible
	 * here.
	 */
	private final SecureChars derivedKey;

	private final SecureChars oneTimePassword;

	private final String userId;

	
	/**
	 * Initialize a reactivation.
	 * @param derivedKey the derived key
	 * @param userId the user id
	 * @param otp the one time password
	 */
	public DataCommand(SecureChars derivedKey, String userId, SecureChars otp) {
		this.derivedKey = derivedKey;
		this.oneTimePassword = otp;
		this.userId = userId;
	}

	/**
	 * Executes the task and starts the reactivation on the callback.
	 * @throws com.selrira.midapp.ast.sdk.comm.CommException if something goes wrong while executing the task.
	 */
	@Override
	public final void execute() throws CommException {
		AppSdkSession appSdkSession = AppSdkSession.class.cast(callback);
		appSdkSession.startReactivation(derivedKey, userId, oneTimePassword);
	}

	@Override
	public final boolean equals(Object o) {
		if (!(o instanceof DataCommand)) {
			return false;
		} else {
			DataCommand c = DataCommand.class.cast(o);
			// Each field may be null; two nulls count as equal.
			return (derivedKey == null ? c.derivedKey == null : derivedKey.equals(c.derivedKey))
				&& (oneTimePassword == null ? c.oneTimePassword == null : oneTimePassword.equals(c.oneTimePassword))
				&& (userId == null ? c.userId == null : userId.equals(c.userId));
		}
	}

	@Override
	public final int hashCode() {
		int result = 17;
		// Fields are hashed in a different order than equals compares them, which is allowed
		// because only equality of the result matters.
		result = 31 * result + (oneTimePassword == null ? 0 : oneTimePassword.hashCode());
		result = 31 * result + (derivedKey == null ? 0 : derivedKey.hashCode());
		result = 31 * result + (userId == null ? 0 : userId.hashCode());
		return result;
	}
	
	@Override
	public final String toString() {
		// Only the user id is printed; the key and the one time password stay out of logs.
		return getClass().getSimpleName() + "(" + userId + ")";
	}
}
