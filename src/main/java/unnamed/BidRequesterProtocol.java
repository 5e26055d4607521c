package unnamed;

import com.selrira.midapp.ast.api.enums.AstConnectionState;
import com.selrira.midapp.ast.api.enums.AstDeviceType;
import com.selrira.midapp.ast.sdk.comm.CommException;
import com.selrira.midapp.ast.sdk.comm.Component;
import com.selrira.midapp.ast.sdk.comm.Request;
import com.selrira.midapp.ast.sdk.comm.SdkConfig;
import com.selrira.midapp.ast.sdk.comm.Task;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * The BidRequesterProtocol extends an {@link AbstractSessionProtocol} to send the client bid to the SSMS
 * server and to handle its response.
 *
 */
public final class BidRequesterProtocol extends AbstractSessionProtocol {

	/* The protocol's states */
	private ProtocolState state;

	private UpdateFactory messageBuilder;

	/**
	 * Creates a new {@code BidRequesterProtocol} using a {@link SdkConfig} and
	 * a parent {@link Request} to init the object. The method does not
	 * start the protocol.
	 * See {@link BidRequesterProtocol#requestBid()}.
	 *
	 * @param SdkConfig A valid {@link SdkConfig}
	 *
	 * @param parentChannel The parent {@link Request} which is
	 *						the parent component
	 *
	 * @throws CommException
	 * If an error occurred during the internal operations
	 */
	public BidRequesterProtocol(SdkConfig SdkConfig, Request parentChannel) throws CommException {
		super(SdkConfig, Component.BID_REQUESTER, null, parentChannel);
		// The constructor passes a null session handler; requestBid creates it.
		this.state = ProtocolState.READY_FOR_GIVE_DIRECTION;
		this.messageBuilder = new UpdateFactory();
	}

	/**
	 * Listens on connection state changes and forwards a lost or restored connection to the {@link DeviceSession}.
	 *
	 * @param state is the connection state of SSMS Endpoint.
	 */
	public final void onConnectionStateChanged(AstConnectionState state) {
		// Only lost and restored connections are forwarded; the parent channel must be a
		// DeviceSession or the cast fails.
		if(state == AstConnectionState.CONNECTION_LOST || state == AstConnectionState.RECONNECTED)
			DeviceSession.class.cast(parentChannel).onConnectionState(state);
	}

	/**
	 * Handles the {@link unnamed.Packet} messages of SSMS
	 * BidRequesterModule.
	 * </p>
	 * The BidRequesterModule currently support the following {@link MessageType}
	 * <ul>
	 *     <li><b>{@link MessageType#ALERT}</b></li>
	 * 	   <li>{@link MessageType#CLIENT_BID}</li>
	 * </ul>
	 *
	 * @param request {@link unnamed.Packet} has to handle.
	 * @throws com.selrira.midapp.ast.sdk.comm.CommException if an application error occurs.
	 */
	@Override
	public final void handleMessage(Packet request) throws CommException{
		MessageType type = MessageType.fromCode(request.getCommand());

		/**
		 * Close the session handler in any case
		 */
		sessionHandler.close();
		sessionHandler = null;

		/**
		 * Reset protocol state
		 */
		state = ProtocolState.READY_FOR_GIVE_DIRECTION;

		// A message type that is not known gives null here and the switch throws
		// NullPointerException.
		switch (type) {
			case CLIENT_BID:
				if (request.getStatus() != CommandStatus.OK) {
					throw new CommException(ErrorSource.BID_REQUESTER,
							BidRequesterErrorCode.ERROR_UNEXPECTED_COMMAND_STATUS_CLIENT_BID.getCode());
				}
				sendToChannel(new CompletionCommand());
				return;

			case ALERT:
				int astAlertErrorCode;
				int astAlertSubSystem;
				try {
					Iterator<TlvParser.Tlv> iterator = request.getParameters().iterator();
					// The TLVs are read in fixed order from one iterator; the display message is
					// consumed and discarded so the error code and subsystem follow it.
					TlvCodec.getString(TlvTag.DISPLAY_MESSAGE, iterator);
					astAlertErrorCode = TlvCodec.getInteger(TlvTag.ALERT_ERROR_CODE, iterator);
					astAlertSubSystem = TlvCodec.getInteger(TlvTag.ALERT_SUB_SYSTEM, iterator);
				} catch (ProtocolCodec.CodecException e) {
					Logger logMessage = Logger.LOG.beginThreadBlock(logTag);
					logMessage.appendText(BidRequesterErrorCode.ERROR_TLV_PARSER_ALERT.toString()).newLine();
					throw new CommException(ErrorSource.BID_REQUESTER, BidRequesterErrorCode.ERROR_TLV_PARSER_ALERT.code);
				}

				// The alert's subsystem and error code from the server become the exception's
				// source and code.
				throw new CommException(astAlertSubSystem, astAlertErrorCode);

			default:
				Logger logMessage = Logger.LOG.beginThreadBlock(logTag);
				logMessage.appendText(BidRequesterErrorCode.ERROR_ASM_MESSAGE_UNSUPPORTED_COMMAND.toString()).newLine();
				throw new CommException(ErrorSource.BID_REQUESTER,
						BidRequesterErrorCode.ERROR_ASM_MESSAGE_UNSUPPORTED_COMMAND.getCode());
		}
	}

	@Override
	protected final ErrorSource errorSource() {
		return ErrorSource.BID_REQUESTER;
	}

	@Override
	public final void close() {
		// Stop runs first so no queued task uses the handler after it is closed.
		stop();

		if (sessionHandler != null) {
			sessionHandler.close();
			sessionHandler = null;
		}
		/**
		 * Set protocol state to final state
		 */
		state = ProtocolState.FINAL_STATE;
	}

	/**
	 * Sends the client bid to the SSMS. While waiting on the server response, a poll command is
	 * queued behind the next pending task instead.
	 *
	 * @throws com.selrira.midapp.ast.sdk.comm.CommException if the client bid can not be sent or taking the task is interrupted.
	 */
	public final void requestBid() throws CommException {
		// While a reply is pending, pending poll commands are dropped, and the next real task is
		// dispatched followed by one new poll.
		if (state == ProtocolState.WAITING_ON_SERVER_RESPONSE) {
			try {
				Task protocolTask = null;
				do {
					protocolTask = takeTask();
				} while (protocolTask instanceof PollCommand);

				Collection<Task> collection = new ArrayList<Task>();
				collection.add(protocolTask);
				collection.add(new PollCommand().setCallback(this));
				dispatchAll(collection);

			} catch (InterruptedException e) {
				/**
				 * Could not take controlCommand from queue.
				 */
				Logger logMessage = Logger.LOG.beginThreadBlock(logTag);
				logMessage.appendText(BidRequesterErrorCode.ERROR_KEEP_ALIVE_INTERRUPTED.toString()).newLine();
				throw new CommException(ErrorSource.BID_REQUESTER, BidRequesterErrorCode.ERROR_KEEP_ALIVE_INTERRUPTED.code);
			}
		} else {
			/**
			 * Set up the connection to the SSMS
			 */
			if (config.getDeviceType() == AstDeviceType.VIRTUALDEVICE) {
				sessionHandler = messageBuilder.createUpdate(config, this, ComponentType.BID_REQUESTER_SW);
			} else if(config.getDeviceType() == AstDeviceType.MIDENTITY) {
				sessionHandler = messageBuilder.createUpdate(config, this, ComponentType.BID_REQUESTER_HW);
			}
			sessionHandler.addTask(new ConnectionUrlAction(config.getSdkConfig().getUrl()));
			sessionHandler.registerChild(this);

			/**
			 * Send dialogCommand to SSMS
			 */
			Packet dialogRequest = buildRequest(MessageType.CLIENT_BID);
			dialogRequest.setDirection(Direction.REQUEST);
			dialogRequest.setSource(Endpoint.BID_REQUESTER);
			dialogRequest.setDestination(Endpoint.SSMS);
			dialogRequest.setStatus(CommandStatus.OK);
			dispatchMessage(dialogRequest);

			// The state changes only after the bid is dispatched; if dispatch throws, the next
			// call sends a new bid.
			state = ProtocolState.WAITING_ON_SERVER_RESPONSE;
		}
	}

	@Override
	protected final Endpoint getDestination() {
		return Endpoint.BID_REQUESTER;
	}
}
