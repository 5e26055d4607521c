/*
 * Task with no fields that calls endHardwareTransaction on the DeviceSdkApi callback; it overrides
 * neither equals nor hashCode.
 */
package unnamed;

import com.selrira.midapp.ast.sdk.comm.BaseTask;

public final class ResumeCommand extends BaseTask {
    public final void execute() {
        ((DeviceSdkApi) callback).endHardwareTransaction();
    }
}
