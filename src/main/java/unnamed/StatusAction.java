package unnamed;

import com.selrira.midapp.ast.api.enums.AstStatus;
import com.selrira.midapp.ast.sdk.comm.BaseTask;
import com.selrira.midapp.ast.sdk.comm.CommException;

/**
 * Delegates a task that reports {@link AstStatus}
 * information.
 */
public final class StatusAction extends BaseTask {

    /**
     * The status contained by the task.
     */
    private final AstStatus status;

    /**
     * Constructor with task data.
     * 
     * @param status
     *            the status type
     */
    public StatusAction(AstStatus status) {
        super();
        this.status = status;
    }

    @Override
    public void execute() throws CommException {
        ((DeviceSession) callback).onHardwareStatus(status);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof StatusAction)) {
            return false;
        }
        StatusAction that = (StatusAction) obj;
        // Throws NullPointerException when this task's status is null, and hashCode does the same,
        // so callers must always pass a non-null status.
        return (this.status.equals(that.status));
    }
    
    @Override
    public int hashCode() {
        // Matches equals, because both depend only on the status.
        return status.hashCode();
    }
    
    @Override
    public String toString() {
        // Appends the status to the base task's text, for example "...(value)".
        return super.toString() + "(" + this.status + ")";
    }
}
