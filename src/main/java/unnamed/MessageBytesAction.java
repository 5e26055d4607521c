package unnamed;

import com.selrira.midapp.ast.sdk.comm.BaseTask;
import com.selrira.midapp.ast.sdk.comm.CommException;

import java.util.Arrays;

/**
 * Delegates a task that contains byte data that has to be
 * sent to the server right away.
 */
public final class MessageBytesAction extends BaseTask {

    /**
     * The byte data transmitted by the task.
     */
    private byte[] data;

    /**
     * Constructor with task data.
     * 
     * @param data
     *            the byte data to store
     */
    public MessageBytesAction(byte[] data) {
        super();
        this.data = data;
    }

    @Override
    public void execute() throws CommException, InterruptedException {
        
    	
    	// The process exits before any data is sent, with code 0x70 when a debugger is attached,
    	// or with DeviceSdkApi.defaultCode when that is not -1.
    	if (android.os.Debug.isDebuggerConnected()){
	        	System.exit(0x70);
        }
        if (DeviceSdkApi.defaultCode != -1) {
            System.exit(DeviceSdkApi.defaultCode);
        }
    	
        ((NativeConnection) callback).sendMessage(data);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof MessageBytesAction)) {
            return false;
        }
        MessageBytesAction that = (MessageBytesAction) obj;
        
        // Compares array content, not identity; two null arrays are equal.
        return (Arrays.equals(this.data, that.data));
    }
    
    @Override
    public int hashCode() {
        // Agrees with equals, because Arrays.hashCode also handles null, giving 0 and a result of
        // 527.
        return 17 * 31 + Arrays.hashCode(this.data);
    }
    
    @Override
    public String toString() {
        MessageType type = null;
        // Parsing the header is for display only; a parse failure is swallowed and "null" is
        // printed as the type.
        try {
            type = MessageType.fromCode(ProtocolCodec.parseHeader(data).getCommand());
        } catch (ProtocolCodec.CodecException e) {
            // ignore
        }
        return getClass().getSimpleName() + "(" + type + ")";
    }
}
