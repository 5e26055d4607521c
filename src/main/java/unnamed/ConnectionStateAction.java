package unnamed;

import com.selrira.midapp.ast.api.enums.AstConnectionState;
import com.selrira.midapp.ast.sdk.comm.BaseTask;

/**
 * Delegates a task that provides changes in the connection 
 * state.
 */
public final class ConnectionStateAction extends BaseTask {

    /**
     * The state of connection contained by the task.
     */
    private AstConnectionState state;
    
    /**
     * Constructor with task data.
     * 
     * @param cstate
     *            the connection state to set
     */
    public ConnectionStateAction(AstConnectionState cstate) {
        super();
        this.state = cstate;
    }

    @Override
    public void execute() {
        // Any callback that is not an app SDK or device session is cast to BidRequesterProtocol,
        // and a different type fails with a ClassCastException.
        if (callback instanceof AppSdkSession) {
            ((AppSdkSession) callback).notifyConnectionState(state);
        } else if (callback instanceof DeviceSession) {
            ((DeviceSession) callback).onConnectionState(state);
        } else {
            ((BidRequesterProtocol) callback).onConnectionStateChanged(state);
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ConnectionStateAction)) {
            return false;
        }
        ConnectionStateAction that = (ConnectionStateAction) obj;
        
        // Throws NullPointerException when the state is null, and hashCode does the same.
        return (this.state.equals(that.state));
    }
    
    @Override
    public int hashCode() {
        int result = 17;
        // For a state with hash h, the result is 527 + h.
        result = result * 31 + this.state.hashCode();
        return result;
    }
    
    @Override
    public String toString() {
        return super.toString() + "(" + this.state + ")";
    }
}
