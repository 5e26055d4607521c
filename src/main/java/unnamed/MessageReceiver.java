package unnamed;

import com.selrira.midapp.ast.sdk.comm.CommException;

/**
 * Takes the raw messages a RawMessageCommand hands on.
 */
public interface MessageReceiver {
    /**
     * Failure to take the message is signalled by throwing CommException.
     */
    void receive(byte[] message) throws CommException;

    /**
     * Called when the task handing on a message is stopped while the message is being taken.
     */
    void release();
}
