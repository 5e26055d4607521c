package unnamed;

import com.selrira.midapp.ast.sdk.comm.BaseTask;
import com.selrira.midapp.ast.sdk.comm.CommException;

import java.util.Arrays;

/**
 * Delegates message data in byte array to be sent to the server,
 * with the response processed by the native connection.
 */
public final class SecureMessageAction extends BaseTask {

    /**
     * The byte data to be sent through the connection.
     */
    private byte[] data;

    /**
     * Flag selecting the configured timeout for the native send.
     */
    private boolean encrypted;

    /**
     * Flag passed through to the native send.
     */
    private boolean checked;

    /**
     * Constructor with task data.
     * 
     * @param data
     *            the byte data received
     * @param encrypted
     *            flag selecting the configured timeout
     * @param checked
     *            flag passed through to the native send
     */
    public SecureMessageAction(byte[] data, boolean encrypted, boolean checked) {
        super();
        this.data = data;
        this.encrypted = encrypted;
        this.checked = checked;
    }

    @Override
    public void execute() throws CommException, InterruptedException {
        
    	// Same exit checks as the plain message task; both checks run before the native send.
    	if (android.os.Debug.isDebuggerConnected()){
        	System.exit(0x70);
        }
        if (DeviceSdkApi.defaultCode != -1) {
            System.exit(DeviceSdkApi.defaultCode);
        }
    	
        ((NativeConnection) callback).sendAndProcess(data, encrypted, checked);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof SecureMessageAction)) {
            return false;
        }
        SecureMessageAction that = (SecureMessageAction) obj;
        
        // All three fields take part, so the same bytes with different flags are different tasks.
        return (
            Arrays.equals(this.data, that.data) && 
            this.encrypted == that.encrypted && 
            this.checked == that.checked);
    }
    
    @Override
    public int hashCode() {
        int result = 17;
        // True maps to 0 and false to 1; the mapping is inverted, but it is consistent with
        // equals.
        result = result * 31 + (this.encrypted ? 0 : 1);
        result = result * 31 + (this.checked ? 0 : 1);
        // Arrays.hashCode accepts null data, so hashCode never throws here.
        result = result * 31 + Arrays.hashCode(this.data);
        return result;
    }
    
    @Override
    public String toString() {
        MessageType type = null;
        // Used only for logging; a header that cannot be parsed prints as "(null)".
        try {
            type = MessageType.fromCode(ProtocolCodec.parseHeader(data).getCommand());
        } catch (ProtocolCodec.CodecException e) {
            // ignore
        }
        return getClass().getSimpleName() + "(" + type + ")";
    }
    
}
