/*
 * Queued task that, when run, casts its callback to AppSdkSession and asks it to create its crypto
 * context.
 */
package unnamed;

import com.selrira.midapp.ast.sdk.comm.BaseTask;
import com.selrira.midapp.ast.sdk.comm.CommException;

public final class CryptoContextCommand extends BaseTask {
	/**
	 * @see com.selrira.midapp.ast.sdk.comm.Task#execute()
	 */
	@Override
	public final void execute() throws CommException {
		AppSdkSession appSdkSession = AppSdkSession.class.cast(callback);
		appSdkSession.createCryptoContext();
	}

	/**
	 * @see java.lang.Object#equals(Object) 
	 */
	@Override
	public final boolean equals(Object o) {
		// Any two instances are equal, which matches the constant hash code below.
		if (!(o instanceof CryptoContextCommand)) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * @see Object#hashCode() 
	 */
	@Override
	public final int hashCode() {
		return 17;
	}
}
