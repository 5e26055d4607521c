package unnamed;

import com.selrira.midapp.ast.sdk.comm.BaseTask;
import com.selrira.midapp.ast.sdk.comm.CommException;

/**
 * The CompletionCommand implements an {@link com.selrira.midapp.ast.sdk.comm.Task} that confirms the direction to the {@link unnamed.DeviceSession}.
 */
public final class CompletionCommand extends BaseTask {

	/**
	 * Confirms the direction to the {@link unnamed.DeviceSession} callback.
	 *
	 * @throws com.selrira.midapp.ast.sdk.comm.CommException if confirming the direction fails.
  	 */
	@Override
	public final void execute() throws CommException {
		// The callback must be a DeviceSession or the cast throws ClassCastException.
		DeviceSession deviceSession = DeviceSession.class.cast(callback);
		deviceSession.confirmDirection();
	}

	@Override
	public final boolean equals(Object o) {
		// All instances are equal, and hashCode returns the constant 31 to match.
		if (!(o instanceof CompletionCommand)) {
			return false;
		} else {
			return true;
		}
	}

	@Override
	public final int hashCode() {
		return 31;
	}
}
