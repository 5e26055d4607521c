/*
 * Sends a status to the DeviceSdkApi callback through notifyReActivationEnd; equals and hashCode
 * depend on a non-null status.
 */
package unnamed;

import com.selrira.midapp.ast.api.enums.AstStatus;
import com.selrira.midapp.ast.sdk.comm.BaseTask;

public final class StatusResetCommand extends BaseTask {
    private AstStatus status;

    public StatusResetCommand(AstStatus status) {
        super();
        this.status = status;
    }

    public final void execute() {
        ((DeviceSdkApi) callback).notifyReActivationEnd(status);
    }

    public final boolean equals(Object o) {
        if (!(o instanceof StatusResetCommand)) return false;
        // Throws NullPointerException when the receiver's status is null.
        return status.equals(((StatusResetCommand) o).status);
    }

    public final int hashCode() {
        // Status hash plus 527.
        return status.hashCode() + 17 * 31;
    }

    public final String toString() {
        // Uses the simple class name rather than the inherited text, e.g.
        // "StatusResetCommand(OK)".
        StringBuilder sb = new StringBuilder(getClass().getSimpleName());
        sb.append("(").append(status).append(")");
        return sb.toString();
    }
}
