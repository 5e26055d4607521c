package unnamed;

import com.selrira.midapp.ast.api.enums.AsmAlerts;
import com.selrira.midapp.ast.sdk.comm.CommException;
import com.selrira.midapp.ast.sdk.comm.Component;
import com.selrira.midapp.ast.sdk.comm.DispatchTask;
import com.selrira.midapp.ast.sdk.comm.Listener;
import com.selrira.midapp.ast.sdk.comm.Request;
import com.selrira.midapp.ast.sdk.comm.SdkConfig;
import com.selrira.midapp.ast.sdk.comm.Task;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.NoSuchPaddingException;

/**
 * Session protocol base class for command-and-response scenarios.
 *
 */
public abstract class AbstractSessionProtocol extends Request implements CryptoGuardHolder, MessageReceiver {

	protected SsmsCryptoGuard cryptoContext;

	protected NativeConnection sessionHandler;

	/**
	 * The Listener that receives the tasks passed on by this protocol.
	 */
	protected Listener parentChannel;

	public AbstractSessionProtocol(SdkConfig sdkConfig, Component component, NativeConnection sessionHandler, Listener parentChannel) throws CommException {
		super(component, sdkConfig);

		// Fields are cleared before createCryptoContext runs, since that call uses getDestination,
		// which subclasses implement before their own fields are set.
		cryptoContext = null;

		this.sessionHandler = null;
		this.parentChannel = null;

		cryptoContext = createCryptoContext();

		// A null session handler is allowed; sendToModel then fails until a subclass sets one.
		if (sessionHandler != null) {
			this.sessionHandler = sessionHandler;
			// The handler is registered only after the crypto context exists, so it never reaches
			// a child without a guard.
			this.sessionHandler.registerChild(this);
		}

		this.parentChannel = parentChannel;
	}

	/**
	 * Builds a {@link unnamed.Packet} with all necessary variables that can initialized from the given {@link unnamed.MessageType}.
	 *
	 * @param type Is used to define the header and padding flag and the security
	 *                          mode of the result message.
	 * @return a new Packet instance with the protocol version and the values of the type already set.
	 */
	public static Packet buildRequest(MessageType type) {
		return new Packet(CommonUtils.protocolVersion, type.getCode(), type.isFlag(), type.getSecurityMode());
	}

	/**
	 * Same as buildRequest, but the caller picks the security mode instead of the message type.
	 */
	public static Packet buildRequestWithMac(MessageType type, SecurityMode securityMode) {
		return new Packet(CommonUtils.protocolVersion, type.getCode(), type.isFlag(), securityMode);
	}

	/**
	 * Creates the CryptoContext with the key of the destination endpoint.
	 *
	 * @return a {@code SsmsCryptoGuard}.
	 * @throws CommException if one of the cryptographic providers is invalid, there is no such algorithm
	 *                                      available or the key specification is invalid.
	 */
	private SsmsCryptoGuard createCryptoContext() throws CommException {
		// Each checked crypto failure maps to its own error code so the cause stays visible in the
		// CommException.
		try {
			return new SsmsCryptoGuard(getDestination().getKey(), CryptoUtils.PROVIDER);
		} catch (InvalidKeyException e) {
			throw new CommException(e, errorSource(), AppSdkErrorCode.ERROR_CRYPTOGUARD_FAILED_INVALID_KEY.getCode() );
		} catch (NoSuchAlgorithmException e) {
			throw new CommException(e, errorSource(), AppSdkErrorCode.ERROR_CRYPTOGUARD_FAILED_NO_SUCH_ALGORITHM.getCode() );
		} catch (NoSuchProviderException e) {
			throw new CommException(e,errorSource(),  AppSdkErrorCode.ERROR_CRYPTOGUARD_FAILED_NO_SUCH_PROVIDER.getCode() );
		} catch (NoSuchPaddingException e) {
			throw new CommException(e, errorSource() , AppSdkErrorCode.ERROR_CRYPTOGUARD_FAILED_NO_SUCH_PADDING.getCode() );
		} catch (InvalidKeySpecException e) {
			throw new CommException(e, errorSource() , AppSdkErrorCode.ERROR_CRYPTOGUARD_FAILED_INVALID_KEY_SPEC.getCode() );
		}
	}

	/**
	 * Encodes the Packet and passes it to the listener as a {@link unnamed.RawMessageCommand}.
	 *
	 * @param listener is the listener object.
	 * @param request the packet to encode.
	 * @throws CommException is thrown when encoding the packet was not successful.
	 */
	protected final void sendEncoded(Listener listener, Packet request) throws CommException {
		byte[] requestData = encodeMessage(request);
		listener.addTask(new RawMessageCommand(requestData));
	}

	/**
	 * Error getting called when communication error occurs.
	 *
	 * @param e {@link com.selrira.midapp.ast.sdk.comm.CommException} as communication exception.
	 */
	@Override
	public void onError(CommException e) {
		sendToChannel(new DispatchTask(e, this));
	}

	/**
	 * Dispatched the exception when a child throws an exception to the parent thread.
	 * @param ex the {@link com.selrira.midapp.ast.sdk.comm.CommException}.
	 * @param who the {@link com.selrira.midapp.ast.sdk.comm.Request} child.
	 */
	@Override
	public void handle(final CommException ex, final Request who) {
		sendToChannel(new DispatchTask(ex, who));
	}

	/**
	 * <p>
	 * Handle all application specific messages in this method.
	 * </p>
	 *
	 * @param request {@link unnamed.Packet} received.
	 * @throws com.selrira.midapp.ast.sdk.comm.CommException if an application specific error occurs.
	 */
	protected abstract void handleMessage(Packet request) throws CommException;

	/**
	 * Checks that the command of the header is supported and that its security mode matches the command.
	 *
	 * @param header {@link unnamed.PacketHeader}.
	 * @throws CommException if the command is unsupported or the security mode does not match
	 */
	protected void validateMac(PacketHeader header) throws CommException {
		// Unknown commands are rejected first, because the security mode check needs a known
		// message type.
		MessageType messageType = MessageType.fromCode(header.getCommand());
		if (messageType == null) {
			throw new CommException(errorSource(), AsmAlerts.PARSE_ERROR_UNSUPPORTED_COMMAND.getKey());
		}

		// A header whose security mode differs from the mode the command requires is treated as a
		// missing MAC.
		if (messageType.getSecurityMode() != header.getSecurityMode()) {
			Logger logMessage = Logger.LOG.beginThreadBlock(logTag);
			logMessage.appendText(AsmAlerts.PARSE_ERROR_MISSING_MAC.toString()).appendCode(0x84).appendText(header.toString()).newLine();
			throw new CommException(errorSource(), AsmAlerts.PARSE_ERROR_MISSING_MAC.getKey());
		}
	}

	/**
	 * Passes the {@link com.selrira.midapp.ast.sdk.comm.Task} to the session handler.
	 *
	 * @param task the task that will be passed to the session handler.
	 * @throws CommException if there is no session handler.
	 */
	protected void sendToModel(Task task) throws CommException {
		if (sessionHandler == null) {
			throw new CommException(errorSource(), AsmAlerts.ERROR_SSMS_MODEL_NOT_EXIST.getKey());
		}
		sessionHandler.addTask(task);
	}

	@Override
	public final void receive(byte[] data) throws CommException {
		/**
		 * parse message
		 */
		Packet packet = null;
		// Decryption failures and duplicate frames become separate alert keys so the caller can
		// tell them apart.
		try {
			packet = ProtocolCodec.parseMessage(data, this);
		}catch(ProtocolCodec.CodecException codecException){
			Logger logMessage = Logger.LOG.beginThreadBlock(logTag);
			logMessage.appendText(AsmAlerts.PARSE_ERROR_DECRYPT_DATA.toString()).appendThrowable(codecException).newLine();
			throw new CommException(codecException, errorSource(), AsmAlerts.PARSE_ERROR_DECRYPT_DATA.getKey());
		}catch (ProtocolCodec.CommandException commandException) {
			//duplicated message frame
			Logger logMessage = Logger.LOG.beginThreadBlock(logTag);
			logMessage.appendText(AsmAlerts.PARSE_ERROR_DUPLICATE_MESSAGE.toString()).appendThrowable(commandException).newLine();
			throw new CommException(commandException, errorSource(), AsmAlerts.PARSE_ERROR_DUPLICATE_MESSAGE.getKey());
		}

		/**
		 * check if packet version is supported
		 */
		if (packet.getVersion() != CommonUtils.protocolVersion) {
			throw new CommException(errorSource(), AsmAlerts.PARSE_ERROR_INVALID_PROTOCOL_VERSION.getKey());
		}

		/**
		 * check command
		 */
		MessageType type = MessageType.fromCode(packet.getCommand());
		if (type == null) {
			throw new CommException(errorSource(), AsmAlerts.PARSE_ERROR_UNSUPPORTED_COMMAND.getKey());
		}

		// The packet's flag must match the flag the message type defines.
		if (type.isFlag() != packet.isFlag()) {
			throw new CommException(errorSource(), AsmAlerts.PARSE_ERROR_MISSING_ENCRYPTION.getKey());
		}

		validateMac(packet.getHeader());

		/**
		 * check status
		 */
		CommandStatus status = CommandStatus.fromCode((byte) packet.getStatus().getCode());
		if (status == null) {
			throw new CommException(errorSource(), AsmAlerts.PARSE_ERROR_UNSUPPORTED_STATUS.getKey());
		}

		/**
		 * check destination of packet (have we been addressed?)
		 */
		if (packet.getDestination() != getDestination()) {
			throw new CommException(errorSource(), AsmAlerts.PARSE_ERROR_WRONG_DESTINATION.getKey());
		}

		/**
		 * let receiver handle the packet
		 */
		handleMessage(packet);
	}

	/**
	 * Sets the protocol version and encodes the given message.
	 *
	 * @param packet the packet to encode.
	 * @return the encoded byte[].
	 * @throws CommException if there is an error during the encoding.
	 */
	protected final byte[] encodeMessage(Packet packet) throws CommException {
		// The version is overwritten on every send, so a version set by the caller is ignored.
		packet.setVersion(CommonUtils.protocolVersion);

		try {
			return ProtocolCodec.encodeMessage(packet, this);
		} catch (ProtocolCodec.EncodingException e) {
			Logger logMessage = Logger.LOG.beginThreadBlock(logTag);
			logMessage.appendThrowable(e).newLine();
			throw new CommException(e, errorSource() , AsmAlerts.ENCODE_ERROR_MESSAGE_PACKING.getKey());
		}
	}

	/**
	 * Passes the task to the parent channel.
	 *
	 * @param task is the Task type.
	 */
	protected final void sendToChannel(Task task) {
		parentChannel.addTask(task);
	}

	/**
	 * Encodes the message and passes it to the session handler. Depending on the command the message
	 * is flagged to use a MAC and to be encrypted; alerts are passed on as plain message bytes.
	 *
	 * @param message {@link unnamed.Packet}.
	 * @throws com.selrira.midapp.ast.sdk.comm.CommException if encoding or dispatching the message was not successful.
	 */
	protected final void dispatchMessage(Packet message) throws CommException {
		byte[] encodedMessage = encodeMessage(message);
		boolean useMac = false;
		boolean forcedEncryption = false;

		// An unknown command gives null here and the switch then throws NullPointerException
		// before anything is sent.
		MessageType messageType = MessageType.fromCode(message.getCommand());
		switch (messageType) {
			// Alerts skip the MAC and encryption flags and go to the model as plain bytes.
			case ALERT:
				Task action = new MessageBytesAction(encodedMessage);
				sendToModel(action);
				return;
			case DISCONNECT:
				// A disconnect sent as a response carries no MAC; in any other direction it does.
				useMac = message.getDirection() != Direction.RESPONSE;
				break;
			case APP_BINDING:
			case APP_STARTUP:    // fall through!
				useMac = true;
				forcedEncryption = true;
				break;
			case CLIENT_IDLE:
			case DISPLAY_MESSAGE:
			case TRANSACTION_ACKNOWLEDGEMENT:
				break;
			// Every other command is sent with a MAC but without forced encryption.
			default:
				useMac = true;
		}

		sendToModel(new SecureMessageAction(encodedMessage, useMac, forcedEncryption));
	}

	@Override
	protected final int getUncaughtCode() {
		return AsmAlerts.GENERAL_UNCAUGHT_EXCEPTION.getKey();
	}

	/**
	 * Indicates the current destination address of the protocol.
	 *
	 * @return the {@code Endpoint} that received packets have to be addressed to.
	 */
	protected abstract Endpoint getDestination();

	@Override
	public final CryptoGuard getCryptoGuard() {
		// The guard is created lazily if the constructor left it null; on failure the error goes
		// to the channel and null is returned.
		if (cryptoContext == null) {
			try {
				cryptoContext = createCryptoContext();
			} catch (CommException ce) {
				onError(ce);
			}
		}

			return cryptoContext;
	}

	@Override
	public final void release() {
	}
}
