package unnamed;

import com.selrira.midapp.ast.api.enums.AstConnectionState;
import com.selrira.midapp.ast.sdk.comm.CommException;
import com.selrira.midapp.ast.sdk.comm.Component;
import com.selrira.midapp.ast.sdk.comm.DispatchTask;
import com.selrira.midapp.ast.sdk.comm.InterfaceNative;
import com.selrira.midapp.ast.sdk.comm.Request;
import com.selrira.midapp.ast.sdk.comm.SdkConfig;
import com.selrira.midapp.ast.sdk.comm.Task;

import java.net.URL;
import java.util.Arrays;
import java.util.Hashtable;

/**
 * Provides communication through the native library.
 */
public final class NativeConnection extends Request {
    
    /**
     * Tag of the current thread, used for NB connections.
     */
    private long threadId;

    /**
     * Server address, used in NB3a for recovering from lost connection.
     */
    private URL url;

    /**
     * Requests to dispatch to, by component.
     */
    private Hashtable<Component, Request> listeners;

    /**
     * Whether this connection has been closed.
     */
	private boolean closed = false;
	
	/**
     * Reference to the native interface wrapper.
     */
	private final InterfaceNative nativeInterface;
	
	/**
	 * Whether the next send is the first one.
	 */
    public static boolean firstSend = true;
    
    /**
     * Component type for the current request.
     */
    private ComponentType component;
    
    /**
     * Parent request that receives forwarded tasks.
     */
    private Request parent;
    /**
     * Constructor that gets configuration and component type. 
     * 
     * @param config
     *            for cfg info
     * @param parent
     *            the parent request
     * @param type
     *            of component flag
     */
    public NativeConnection(SdkConfig config, Request parent, ComponentType type) {
        // The parent is both registered as a dispatch listener and kept as the forwarding target.
        super(Component.NATIVE_SSMS, config);
        url = null;
        listeners = new Hashtable<Component, Request>();
    	registerChild(parent);
    	this.parent = parent;
        
        nativeInterface = new InterfaceNative();
        
        this.component = type;
    }

    /**
     * Dispatches the task to the selected agent.
     * 
     * @param to
     *            the component required for execution
     * @param task
     *            the task to execute
     */
    private void dispatch(Component to, Task task) {
        // Throws NullPointerException when no listener is registered for the component, so every
        // destination must first be registered through registerChild.
        listeners.get(to).addTask(task);
    }

    /**
     * Forwards a flag task to the parent.
     * 
     * @param flag
     *            the flag value
     */
    private void sendFlag(boolean flag) {
        this.forward(new BooleanFlagAction(flag));
    }
    
    /**
     * Native interface for sending bytes.  
     * 
     * @param data 
     * 		temp bytes
     * @param encrypted
     * 		selects the configured timeout
     * @param checked
     * 		flag passed to the native send
     * @return the native result code
     */
    private int nativeSend(byte[] data, boolean encrypted, boolean checked) {
    	// Unencrypted sends pass a timeout of 0.
    	int timeout = 0;
    	
        if (encrypted) {
            timeout = config.getServerBusyTimeout();
        }
        
        // Only the two app SDK component types set the app SDK flag of the native send.
        boolean isAppSdkComponent = (component == ComponentType.APP_SDK_SW) 
        		|| (component == ComponentType.APP_SDK_HW);
        
        return nativeInterface.nb_3(threadId, data, isAppSdkComponent, checked, timeout);
    }
    
    /**
     * Send message to the parent component.
     * 
     * @param task
     * 		the task to forward
     */
    private void forward(Task task) {
    	parent.addTask(task);
    }
    
    /**
     * Sends bytes through native, reconnecting on failure.
     * 
     * @param data
     *            to send
     * @param encrypted
     *            selects the configured timeout
     * @param checked
     *            flag passed to the native send
     * @return true if it should wait for a response from server
     * @throws CommException
     *             on some exceptional condition happened on this level
     * @throws InterruptedException
     *             on possible thread interruption condition
     */
    private boolean sendWithRetry(byte[] data, boolean encrypted, boolean checked)
            throws CommException, InterruptedException {
    	
    	boolean waitForServer = false;
    	int retVal = -1;
    	
    	// Retries only happen after the first send has succeeded; until then any failure other
    	// than 142 throws at once.
    	if (!firstSend) {
    		//Handle retry logic on this level
    		int retries = config.getRetryCount();
    		// Adds one attempt, so a retry count of 2 allows 3 reconnect attempts in total for this send.
    		retries++;
    		boolean doNb3 = true;
    		sendLoop:
    		while (doNb3) {
    		    retVal = nativeSend(data, encrypted, checked);
    	        switch (retVal) {
    	        // Result 0 means sent, so the caller should read a response.
    	        case 0:
    	        	doNb3 = false;
	    		    waitForServer = true;
	    		    break;
    	        // Result 142 ends without an error and without waiting for a response.
    	        case 142:
    	        	doNb3 = false;
    	        	waitForServer = false;
    	        	break;
    	        // Result 1503 fails at once and is never retried.
    	        case 1503:
    	        	throw new CommException(ErrorSource.NATIVE_NB3, retVal);
    	        default:
    	        	//Handle retry logic
    	            int reconnectVal = -1;
    	            
                    // The parent is told the connection was lost before the first reconnect wait.
                    forward(new ConnectionStateAction(AstConnectionState.CONNECTION_LOST));
                    
                    while (retries > 0) {
                    	// Interruption is checked once per attempt, including an interrupt raised
                    	// during sleep below.
                    	if (Thread.interrupted()) {
                    		throw new InterruptedException();
                    	}
                    	
                        retries--;
                        Logger.LOG.beginThreadBlock(logTag).appendCode(172).appendInt(reconnectVal).appendCode(173).appendInt(config.getRetryInterval()).appendCode(174).appendInt(retries).appendCode(175).newLine();
                         
                        // The interval is in seconds; for example 5 gives a 5000 ms wait.
                        final long delayMillis = config.getRetryInterval() * 1000;
                        
                        Logger.LOG.beginThreadBlock(logTag).appendCode(164).newLine();
                        try {
                            Thread.sleep(delayMillis);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                        }
                        Logger.LOG.beginThreadBlock(logTag).appendCode(165).newLine();
                            
                        // A close during the wait stops retrying and returns false, because
                        // waitForServer is still false here.
                        if (closed) {
                        	// Give up without reconnecting
                        	Logger.LOG.beginThreadBlock(logTag).appendCode(176).newLine();
                        	return waitForServer;
                        }
                        
                        // Reconnect
                        reconnectVal = nativeInterface.nb_3a(threadId, 
                                CommonUtils.toNullTerminatedBytes(url.toString()), 
                                new byte[0], 
                                config.getServerBusyTimeout(), 
                                false, 
                                new String[0]);
                        // The reconnect itself uses the server-busy timeout, whatever the
                        // encrypted flag is.
                        switch (reconnectVal) {
                        case 0:
                            // Reconnection is followed by a read before the data is sent again
                            // from the top of the loop.
                            nativeInterface.nb_4(threadId);
                            // Reconnected OK, send again
                            forward(new ConnectionStateAction(AstConnectionState.RECONNECTED));
                            continue sendLoop;
                        case 142:
                        	return waitForServer;
                        case 1503:
                        	throw new CommException(ErrorSource.NATIVE_NB3, reconnectVal);
                        default:                        
                        	// Once the attempts are used up, the last reconnect result is thrown
                        	// as the error.
                        	if (retries == 0) {
                        		throw new CommException(ErrorSource.NATIVE_NB3, reconnectVal);
                        	}
                        	break;
                        }
                    }
                    throw new CommException(ErrorSource.NATIVE_NB3, reconnectVal);
    	        }
    		}
    	} else {
    	    retVal = nativeSend(data, encrypted, checked);
    		switch (retVal) {
    		case 0:
    		    waitForServer = true;
    		    // Only a success clears firstSend, and the flag is static, so it is shared by all
    		    // connections.
    		    firstSend = false;
    		    break;
    		case 142:
    		    waitForServer = false;
    		    break;
    		default:
    			throw new CommException(ErrorSource.NATIVE_NB3, retVal);
    		}
    	}
    	
    	return waitForServer;
    }
    
    @Override
    public void onError(CommException err) {
        // Errors are wrapped and handed to the parent rather than handled here.
        DispatchTask t = new DispatchTask(err, this);
        
        Logger.LOG.beginThreadBlock(logTag).appendCode(182).newLine();
        
        forward(t);
    }

    @Override
    public void handle(CommException err, Request latest) {
        DispatchTask t = new DispatchTask(err, this);
        Logger.LOG.beginThreadBlock(logTag).appendCode(183).newLine();
        forward(t);
    }
    
    /**
     * Add the parent request to listeners hashtable.
     * 
     * @param parent
     *            request, can be null
     */
    public void registerChild(Request parent) {
        if (parent != null) {
            try {
                // A failing put, for example with a null component id in a Hashtable, is logged
                // and ignored.
                listeners.put(parent.component, parent);
            } catch (RuntimeException ex) {
                Logger.LOG.beginThreadBlock(logTag).appendCode(162).appendThrowable(ex).newLine();
            }
        }
    }

    /**
     * Initialization using the native interface. 
     * 
     * @param host
     *            the target server for connection
     */
    public void connect(URL host) {
        try {
            this.url = host;
            
            // Negative retry settings are rejected before any native work starts.
            if (config.getRetryCount() < 0 
                || config.getRetryInterval() < 0) {
                throw new CommException(
                    ErrorSource.NATIVE_SSMS_MODEL, 
                    ErrorCode.ERROR_NEGATIVE_RETRY_CONNECT_SETTINGS.getCode());
            }
            
            // Blocks until the native signature check has finished, and fails if it did not
            // succeed.
            AstSdkImpl.nativeVerifier.join();
            if (!AstSdkImpl.nativeVerifier.verified) {
                Logger.LOG.beginThreadBlock(logTag).appendEnum(ErrorCode.ERROR_SIGNATURE_VERIFICATION_FAILED).newLine();
                throw new CommException(ErrorSource.NATIVE_SSMS_MODEL,
                    ErrorCode.ERROR_SIGNATURE_VERIFICATION_FAILED.getCode());
            }
            
            // Waits for native loading, and rethrows any error recorded during it.
            InterfaceNative.thread.join();
            CommException err = InterfaceNative.thread.getError();
            if (err != null) {
            	Logger.LOG.beginThreadBlock(logTag).appendText(err.toString()).newLine();
            	throw err;
            }
            
            // Initialization concerning the current thread
            threadId = Thread.currentThread().getId();
            
            int retVal = nativeInterface.nb_11(threadId, component.code, null);
            if (retVal != 0) {
                Logger.LOG.beginThreadBlock(logTag).appendCode(163).appendInt(retVal).newLine();
                throw new CommException(ErrorSource.NATIVE_NB11, retVal);
            } 
        } catch (Throwable thrown) {
            // Rethrows checked exceptions such as CommException and InterruptedException
            // unchanged, even though connect declares no exceptions.
            throw sneakyThrow(thrown);
        }
    }
    
    /**
     * Sends the given bytes, then forwards a finish task.
     * 
     * @param data
     *            the data to send to the server
     * @throws CommException
     *             on a communication error
     * @throws InterruptedException
     *             when thread interrupted
     */
    public void sendMessage(byte[] data) throws CommException, InterruptedException {
        sendWithRetry(data, false, false);
        // The finish task is forwarded only when the send returns without an exception.
        forward(new FinishAction());
    }

    /**
     * Send and receive.
     * 
     * @param data
     *            raw bytes of data
     * @param encrypted
     *            selects the configured timeout
     * @param checked
     *            flag passed to the native send
     * @throws InterruptedException
     *             on thread interruption
     */
    public void sendAndProcess(byte[] data, boolean encrypted, boolean checked)
    throws CommException, InterruptedException {
        
        // Release the lock when an acknowledgement or display message is sent to the server
        try {
            // An acknowledgement or display message releases the lock before it is sent; the
            // matching lock is taken when a transaction or display message is received below.
            PacketHeader hdr = ProtocolCodec.parseHeader(data);
            if ((hdr.getCommand() == MessageType.TRANSACTION_ACKNOWLEDGEMENT.getCode()) || 
                (hdr.getCommand() == MessageType.DISPLAY_MESSAGE.getCode())) {
                
                config.getLock().unlock();
            }
        } catch (ProtocolCodec.CodecException ex) {
            throw new CommException(
                ErrorSource.NATIVE_SSMS_MODEL, 
                ErrorCode.ERROR_MESSAGE_PARSING_EXCEPTION.getCode());
        }
                
        // The parent is disabled with a false flag while the send is in progress and enabled again
        // afterwards, but an exception from the send skips the re-enable.
        sendFlag(false);

        boolean waitForServer = sendWithRetry(data, encrypted, checked);
        
        // Overwrites the caller's buffer after sending, so the data cannot be reused or resent by
        // the caller.
        Arrays.fill(data, (byte) 77);
        
        sendFlag(true);
        
        if (waitForServer) {
            // Read the response
            byte[] message = nativeInterface.nb_4(threadId);
            // A null read is reported with the native error number.
            if (message == null) {
                throw new CommException(ErrorSource.NATIVE_NB4, nativeInterface.nb_7());
            }
            
            PacketHeader hdr;
            try {
                hdr = ProtocolCodec.parseHeader(message);
            } catch (ProtocolCodec.CodecException ex) {
                throw new CommException(
                    ErrorSource.NATIVE_SSMS_MODEL, 
                    ErrorCode.ERROR_MESSAGE_PARSING_EXCEPTION.getCode());
            }
            if ((hdr.getCommand() == MessageType.TRANSACTION.getCode()) || 
                (hdr.getCommand() == MessageType.DISPLAY_MESSAGE.getCode())) {
                config.getLock().lock();
            }
            
            // Dispatch to the destination agent
            Endpoint destination = hdr.getDestination();
            
            // The destination decides which registered listener receives the raw response.
            switch (destination) {
            case APP_SDK:
                dispatch(Component.APP_SDK, new RawMessageCommand(message));
                break;
            case CLIENT:
                dispatch(Component.CLIENT, new RawMessageCommand(message));
                break;
            case DEVICE:
                dispatch(Component.DEVICE, new RawMessageCommand(message));
                break;
            case BID_REQUESTER:
                dispatch(Component.BID_REQUESTER, new RawMessageCommand(message));
                break;
            default:
                throw new CommException(
                    ErrorSource.NATIVE_SSMS_MODEL, 
                    ErrorCode.ERROR_WRONG_DESTINATION.getCode());
            }
        }            
    }

    @Override
    protected int getUncaughtCode() {
        return ErrorCode.ERROR_UNCHECKED_EXCEPTION.getCode();
    }

    @Override
    protected ErrorSource errorSource() {
        return ErrorSource.NATIVE_SSMS_MODEL;
    }

    @Override
    public void close() {
        // The closed flag is set after the native close, so a retry loop that is sleeping sees it
        // on its next check.
        clear();
        Logger.LOG.beginThreadBlock(logTag).appendCode(179).newLine();
        nativeInterface.nb_6a(threadId);
        Logger.LOG.beginThreadBlock(logTag).appendCode(180).newLine();
        closed = true;
        this.release();
        // The disconnect task is queued on this request, which then runs disconnect on itself.
        addTask(new DisconnectAction());
    }

    /**
     * Reads data through the native interface and dispatches it to the app SDK.
     * 
     * @throws CommException
     *             on error
     */
    public void readAppSdkData() throws CommException {
        byte[] data = nativeInterface.nb_5();
        if (data == null) {
            int errNo = nativeInterface.nb_7();
            Logger.LOG.beginThreadBlock(logTag).appendCode(166).appendInt(errNo).appendCode(167).newLine();
            throw new CommException(ErrorSource.NATIVE_NB5, errNo);
        } else {
            dispatch(Component.APP_SDK, new ByteDataAction(data));
        }
    }

    /**
     * Call NB6b. 
     */
    public void disconnect() {
        Logger.LOG.beginThreadBlock(logTag).appendCode(168).appendInt(component.code).appendCode(169).newLine();
        nativeInterface.nb_6b(threadId);
        this.shutdown();
        Logger.LOG.beginThreadBlock(logTag).appendCode(170).appendInt(component.code).appendCode(171).newLine();
    }

    /**
     * Rethrows the given throwable without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Relies on generic erasure so that the checked exception escapes unchecked; the return
        // value is never reached.
        throw (T) thrown;
    }
}
