/*
 * Task with no fields that calls notifyActivationBegin on the DeviceSdkApi callback; all instances
 * are equal and hash to 17.
 */
package unnamed;

import com.selrira.midapp.ast.sdk.comm.BaseTask;

public final class ReleaseCommand extends BaseTask {
    public final void execute() {
        ((DeviceSdkApi) callback).notifyActivationBegin();
    }

    public final boolean equals(Object o) {
        return o instanceof ReleaseCommand;
    }

    public final int hashCode() {
        return 17;
    }

    public final String toString() {
        return super.toString();
    }
}
