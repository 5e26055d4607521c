package unnamed;

import com.selrira.midapp.ast.sdk.comm.BaseTask;
import com.selrira.midapp.ast.sdk.comm.CommException;

/**
 * Delegates a task with activation data for the app SDK
 * or device session.
 */
public final class RoutedMessageAction extends BaseTask {
    
    /**
     * First secure value, passed to the app SDK session.
     */
    private SecureChars source;
    
    /**
     * Address passed to the sessions.
     */
    private String address;
    
    /**
     * Second secure value, passed to the sessions.
     */
    private SecureChars target;
    
    /**
     * Constructor with task data.
     * 
     * @param source
     * 		secure source string
     * 
     * @param url
     * 		address passed to the sessions
     * 
     * @param destination
     * 		secure destination string
     */
    public RoutedMessageAction(SecureChars source, String url, SecureChars destination) {
        super();
        this.source = source;
        this.address = url;
        this.target = destination;
    }

    @Override
    public void execute() throws CommException {
        // Only the app SDK session receives the source value; the device session gets the address
        // and target only, and other callbacks ignore the task.
        if (callback instanceof AppSdkSession) {
            ((AppSdkSession) callback).startActivation(source, address, target);
        } else if (callback instanceof DeviceSession) {
            ((DeviceSession) callback).activate(address, target);
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof RoutedMessageAction)) {
            return false;
        }
        RoutedMessageAction that = (RoutedMessageAction) obj;
        
        // A null field equals only a null field, matching hashCode's handling of nulls.
        return ((this.source == null ? that.source == null : this.source.equals(that.source)) 
            && (this.address == null ? that.address == null : this.address.equals(that.address)) 
            && (this.target == null ? that.target == null : this.target.equals(that.target)));
    }
    
    @Override
    public int hashCode() {
        // Each null field counts as 0; with all three null the result is 17 * 31 * 31 * 31 =
        // 506447.
        return ((17 * 31 + (this.source == null ? 0 : this.source.hashCode())) * 31 
            + (this.address == null ?  0 : this.address.hashCode())) * 31 
            + (this.target == null ? 0 : this.target.hashCode());
    }
    
    @Override
    public String toString() {
        // Only the address is printed, so the secure values never appear in the task's text.
        return super.toString() + "(" + this.address + ")";
    }
}
