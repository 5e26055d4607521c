/*
 * Task with no fields that calls beginHardwareTransaction on the DeviceSdkApi callback; it
 * overrides neither equals nor hashCode.
 */
package unnamed;

import com.selrira.midapp.ast.sdk.comm.BaseTask;

public final class PauseCommand extends BaseTask {
    public final void execute() {
        ((DeviceSdkApi) callback).beginHardwareTransaction();
    }
}
