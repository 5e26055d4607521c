package unnamed;

import com.selrira.midapp.ast.sdk.comm.BaseTask;
import com.selrira.midapp.ast.sdk.comm.CommException;

/**
 * Delegates a task that reads app SDK data through the
 * native connection.
 */
public final class ReadAction extends BaseTask {

    @Override
    public void execute() throws CommException {
        ((NativeConnection) callback).readAppSdkData();
    }
    
    @Override
    public boolean equals(Object obj) {
        // All read tasks are equal, which matches the constant hash code.
        return (obj instanceof ReadAction);
    }

    @Override
    public int hashCode() {
        return 17;
    }
}
