package unnamed;

import com.selrira.midapp.ast.api.enums.AstStatus;
import com.selrira.midapp.ast.sdk.comm.BaseTask;

/**
 * Delivers the status of a PIN change request; status must not be null for equals or hashCode.
 */
public final class ErrorCommand extends BaseTask {
    private AstStatus status;

    public ErrorCommand(AstStatus status) {
        super();
        this.status = status;
    }

    public final void execute() {
        ((DeviceSdkApi) callback).notifyPinChangeBegin(status);
    }

    public final boolean equals(Object o) {
        boolean equal;

        if (!(o instanceof ErrorCommand)) equal = false;
        else {
            ErrorCommand command = (ErrorCommand) o;
            equal = status.equals(command.status);
        }
        return equal;
    }

    public final int hashCode() {
        // Adding 527 (17 * 31) offsets the enum hash in the same way as the other single-status
        // tasks.
        return status.hashCode() + 17 * 31;
    }
}
