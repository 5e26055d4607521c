/*
 * Task that tells its DeviceSession callback to create a crypto context; the callback must be a
 * DeviceSession.
 */
package unnamed;

import com.selrira.midapp.ast.sdk.comm.BaseTask;
import com.selrira.midapp.ast.sdk.comm.CommException;

public final class ResetCommand extends BaseTask {
    @Override public final void execute() throws CommException {
        ((DeviceSession) callback).createCryptoContext();
    }
}
