package unnamed;

import com.selrira.midapp.ast.sdk.comm.CommException;
import com.selrira.midapp.ast.sdk.comm.WorkerTask;

import java.util.Arrays;

/**
 * The RawMessageCommand implements an {@link com.selrira.midapp.ast.sdk.comm.Task} that passes the bytes of a raw message to {@link unnamed.MessageReceiver#receive} and calls {@link unnamed.MessageReceiver#release} on cleanup.
 */
public final class RawMessageCommand extends WorkerTask {

    private byte[] payload;

    /**
     * Holds the bytes that will be passed to the {@link unnamed.MessageReceiver}.
     * @param payload the encoded message bytes.
     */
    public RawMessageCommand(byte[] payload) {
    	this.payload = payload;
    }

    /**
     * Sends the received message over the {@code receive} function to the {@link unnamed.MessageReceiver} which handles the message further.
     *
     * @throws com.selrira.midapp.ast.sdk.comm.CommException if an error handling the message occurs.
     */
    @Override
    protected final void doWork() throws CommException {
    	// The callback must implement MessageReceiver; receive may throw and cleanup still
    	// releases the same receiver.
    	MessageReceiver receiver = MessageReceiver.class.cast(callback);
    	receiver.receive(payload);
    }

    /**
     * Releases the current receiver.
     */
    @Override
    protected final void cleanup() {
    	MessageReceiver receiver = MessageReceiver.class.cast(callback);
    	receiver.release();
    }

    @Override
    public final boolean equals(Object o) {
		return o instanceof RawMessageCommand && Arrays.equals(payload, RawMessageCommand.class.cast(o).payload);
	}

	@Override
	public final int hashCode() {
		return Arrays.hashCode(payload);
	}

    @Override
    public final String toString() {
    	// The type stays null when the header can not be parsed, so toString never throws on bad
    	// bytes.
    	MessageType type = null;
    	try {
    		type = MessageType.fromCode(ProtocolCodec.parseHeader(payload).getCommand());
    	} catch (ProtocolCodec.CodecException ce) {
    		// Do nothing, use null as type. 
    	}
    	return getClass().getSimpleName() + "(" + type + ")";
	}
}
