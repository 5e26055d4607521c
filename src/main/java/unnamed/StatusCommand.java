/*
 * Sends a status to the DeviceSdkApi callback through notifyActivationEnd; equality and hash
 * depend on that status, which must be non-null.
 */
package unnamed;

import com.selrira.midapp.ast.api.enums.AstStatus;
import com.selrira.midapp.ast.sdk.comm.BaseTask;

public final class StatusCommand extends BaseTask {
    private AstStatus status;

    public StatusCommand(AstStatus status) {
        super();
        this.status = status;
    }

    public final void execute() {
        ((DeviceSdkApi) callback).notifyActivationEnd(status);
    }

    public final boolean equals(Object o) {
        if (!(o instanceof StatusCommand)) return false;
        return status.equals(((StatusCommand) o).status);
    }

    public final int hashCode() {
        // Status hash plus 527, the same offset the other single-status tasks write as 17 * 31.
        return status.hashCode() + 527;
    }

    public final String toString() {
        // Appends the status, e.g. "<super>(OK)".
        return super.toString() + "(" + status + ")";
    }
}
