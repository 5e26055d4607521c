package unnamed;

import com.selrira.midapp.ast.sdk.comm.BaseTask;

/**
 * Delegates a task that allows a boolean flag to be set in the action.
 */
public final class BooleanFlagAction extends BaseTask {
    
    /**
     * The flag status contained by the task.
     */
    private boolean enabled;

    /**
     * Constructor with task data.
     * 
     * @param enabled
     *            the flag status to set
     */
    public BooleanFlagAction(boolean enabled) {
        super();
        this.enabled = enabled;
    }

    @Override
    public void execute() {
        // Callbacks of any other type ignore the flag without reporting an error.
        if (callback instanceof DeviceSession) {
            ((DeviceSession) callback).setHandleAlerts(enabled);
        }
    }
    
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof BooleanFlagAction)) {
            return false;
        }
        BooleanFlagAction that = (BooleanFlagAction) obj;
        // The hash uses Boolean.hashCode, so true gives 1231 and false gives 1237, consistent with
        // equals.
        return (this.enabled == that.enabled);
    }
    
    @Override
    public int hashCode() {
        return Boolean.valueOf(enabled).hashCode();
    }
    
    @Override
    public String toString() {
        return super.toString() + "(" + this.enabled + ")";
    }
}
