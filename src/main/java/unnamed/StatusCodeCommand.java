/*
 * Sends a status and an int code to the DeviceSdkApi callback through notifyPinChangeEnd; both
 * fields decide equality and hash.
 */
package unnamed;

import com.selrira.midapp.ast.api.enums.AstStatus;
import com.selrira.midapp.ast.sdk.comm.BaseTask;

public final class StatusCodeCommand extends BaseTask {
    private AstStatus status;
    private int code;

    public StatusCodeCommand(AstStatus status, int code) {
        super();
        this.status = status;
        this.code = code;
    }

    public final void execute() {
        ((DeviceSdkApi) callback).notifyPinChangeEnd(status, code);
    }

    public final boolean equals(Object o) {
        if (!(o instanceof StatusCodeCommand)) return false;
        return status.equals(((StatusCodeCommand) o).status) &&
            code == ((StatusCodeCommand) o).code;
    }

    public final int hashCode() {
        // Same as 31 * (31 * 17 + status hash) + code; if the status hash is h, code 3 gives 31h +
        // 16340.
        return (31 * (status.hashCode() + 527)) + code;
    }

    public final String toString() {
        // Prints only the class name, without status or code.
        return getClass().getSimpleName();
    }
}
