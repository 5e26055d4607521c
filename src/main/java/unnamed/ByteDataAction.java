package unnamed;

import com.selrira.midapp.ast.sdk.comm.BaseTask;
import com.selrira.midapp.ast.sdk.comm.CommException;

import java.util.Arrays;

/**
 * Delegates a task that provides a byte data field contained
 * by the task.
 */
public final class ByteDataAction extends BaseTask {

    /**
     * The data contained by the task.
     */
    private byte[] data;

    /**
     * Constructor with task data.
     * 
     * @param data
     *            the byte data to hold
     */
    public ByteDataAction(byte[] data) {
        super();
        this.data = data;
    }

    @Override
    public void execute() throws CommException {
        ((AppSdkSession) callback).setRisks(data);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ByteDataAction)) {
            return false;
        }
        ByteDataAction that = (ByteDataAction) obj;
        // Compares content, with null-safe semantics from Arrays.equals.
        return (Arrays.equals(this.data, that.data));
    }
    
    @Override
    public int hashCode() {
        return 17 * 31 + Arrays.hashCode(this.data); 
    }
}
