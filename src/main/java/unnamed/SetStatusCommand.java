/*
 * Task that passes a status and an integer code to the DeviceSession callback's onVerifyResult;
 * two tasks are equal only when both status and code match.
 */
package unnamed;

import com.selrira.midapp.ast.api.enums.AstStatus;
import com.selrira.midapp.ast.sdk.comm.BaseTask;
import com.selrira.midapp.ast.sdk.comm.CommException;

public final class SetStatusCommand extends BaseTask {
    private AstStatus status;
    private int code;

    public SetStatusCommand(AstStatus _status, int _code) {
        status = _status;
        code = _code;
    }
    @Override public final void execute() throws CommException {
        ((DeviceSession) callback).onVerifyResult(status, code);
    }

    @Override public final boolean equals(Object o) {
        if (!(o instanceof SetStatusCommand)) {
            return false;
        }
        return status.equals(((SetStatusCommand) o).status) && code == ((SetStatusCommand) o).code;
    }

    @Override public final int hashCode() {
        return (status.hashCode() + 17 * 31) * 31 + code;
    }

    /**
     * Shows only the status, not the code, as the base text followed by the status in parentheses.
     */
    @Override public final String toString() {
        return super.toString() + "(" + status + ")";
    }
}
