/*
 * Runs the client side of a session that joins a token device, either a virtual device or a
 * hardware token, to a remote server endpoint (SSMS), using one state machine held in the state
 * field. Public methods are called by the app or by the connection layers. Each one checks the
 * current ClientState with requireStates, sends a packet and moves to the next state.
 * handleMessage dispatches each incoming packet by message type and advances the state in the same
 * way. Results go back to the app as Task objects through sendToChannel, while packets leave
 * through sendEncoded on transport or through dispatchMessage. Three ConnectionState fields track
 * the server, device and login links, and two Timers plus the keepAlive requester drive polling
 * and idle handling.
 */
package unnamed;

import android.util.Base64;

import com.selrira.midapp.ast.api.enums.AsmAlerts;
import com.selrira.midapp.ast.api.enums.AstCheckPinReason;
import com.selrira.midapp.ast.api.enums.AstConfirmation;
import com.selrira.midapp.ast.api.enums.AstConfirmationType;
import com.selrira.midapp.ast.api.enums.AstConnectionState;
import com.selrira.midapp.ast.api.enums.AstContextType;
import com.selrira.midapp.ast.api.enums.AstDeviceType;
import com.selrira.midapp.ast.api.enums.AstInformationKey;
import com.selrira.midapp.ast.api.enums.AstMessageType;
import com.selrira.midapp.ast.api.enums.AstPinReason;
import com.selrira.midapp.ast.api.enums.AstPropertyOwner;
import com.selrira.midapp.ast.api.enums.AstPropertyType;
import com.selrira.midapp.ast.api.enums.AstStatus;
import com.selrira.midapp.ast.sdk.comm.CommException;
import com.selrira.midapp.ast.sdk.comm.Component;
import com.selrira.midapp.ast.sdk.comm.InterfaceNative;
import com.selrira.midapp.ast.sdk.comm.Listener;
import com.selrira.midapp.ast.sdk.comm.RefKey;
import com.selrira.midapp.ast.sdk.comm.Request;
import com.selrira.midapp.ast.sdk.comm.SdkConfig;
import com.selrira.midapp.ast.sdk.comm.SdkConfig.AuthMode;
import com.selrira.midapp.ast.sdk.comm.Task;

import unnamed.TlvParser.Tlv;
import unnamed.ProtocolCodec.CodecException;
import unnamed.ProtocolCodec.ProtocolVersion;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;

public class DeviceSession extends AbstractSessionProtocol {
	/**
	 * Connection state of the session, the device or the login.
	 */
	public enum ConnectionState {
		CONNECTED, DISCONNECTED
	}

	// placeholder MAC key
	private final static byte[] macKey = new byte[32];

	/**
	 * PIN kept from initialize or onCertificateAvailable until it is sent in START_DEVICE_HELLO;
	 * it is wiped right after that send and again in close.
	 */
	private SecureChars pin;
	/**
	 * Risk bytes from initialize, forwarded unchanged as CLIENT_RISKS in START_DEVICE_HELLO and
	 * dropped in close.
	 */
	private byte[] clientRisks;

	/**
	 * Sent as TIMEOUT_VALUE in START_DEVICE_HELLO; nothing in this class changes it.
	 */
	private int helloTimeout = 3;

	/**
	 * Remaining PIN attempts as last reported. It is set by initialize, by START_DEVICE_HELLO with
	 * INVALID_PIN, by PIN_DIALOG and by onVerifyResult, and it is echoed to the app in status
	 * events.
	 */
	private int retryCounter;

	/**
	 * Key and value of the property request in flight; handleMessage compares the key with
	 * KS.DeviceName to decide whether to decode and display the value.
	 */
	private String propertyKey;
	private byte[] propertyValue;

	/**
	 * Update notice from initialize or START_DEVICE_HELLO, delivered once by sendUpdateNotice,
	 * which clears it.
	 */
	private UpdateStatusKey pendingUpdate;

	/**
	 * Kind of confirmation and the user's answer for the current transaction dialog, kept until
	 * TRANSACTION_ACKNOWLEDGEMENT reports them and sets both back to null.
	 */
	private AstConfirmationType confirmationType;
	private AstStatus confirmationStatus;

	/**
	 * The two halves of the give-direction handshake. directionReady means the server's
	 * GIVE_DIRECTION reply has arrived, and directionPending means confirmDirection has been
	 * called; whichever comes second calls processDirection.
	 */
	private boolean directionReady;
	private boolean directionPending;

	/**
	 * Current step of the state machine; nearly every public entry point checks it with
	 * requireStates before acting.
	 */
	private ClientState state = ClientState.SESSION_DISCONNECTED;

	/**
	 * Link states of the server session, the device and the login; they decide which disconnect
	 * path onDirection, disconnect and the DISCONNECT handler take.
	 */
	private ConnectionState sessionState = ConnectionState.DISCONNECTED;
	private ConnectionState deviceState = ConnectionState.DISCONNECTED;
	private ConnectionState loginState = ConnectionState.DISCONNECTED;

	private final InterfaceNative nativeInterface = new InterfaceNative();

	/**
	 * Device connection created in initialize, virtual or hardware depending on the device type;
	 * device packets and device commands go through it, so most senders need a finished
	 * initialize.
	 */
	private Request transport;

	/**
	 * Created at the end of initialize and nulled by close; transitionTo queues a PollCommand on
	 * it, so direction requests rely on an initialized session.
	 */
	BidRequesterProtocol keepAlive;

	/**
	 * Poll period in seconds, taken from the GET_LOGIN_OTP reply; a value of zero or less keeps
	 * startPollTimer from scheduling anything.
	 */
	private int timeoutSeconds;
	/**
	 * Last exit reason seen by onDirection while the session was connected, reused by
	 * processDirection to build the alert it sends.
	 */
	private RefKey lastMessage;

	/**
	 * When set, a DEVICE DISCONNECT response is accepted in any state and only marks the device
	 * disconnected; initialize and close clear it.
	 */
	boolean disconnectRequested = false;

	private Timer pollTimer;
	private Timer idleTimer;
	/**
	 * When true, onDirection acts on exit reasons at once; when false, it parks them in a
	 * give-direction state that waits for the handshake.
	 */
	private boolean handleAlerts = true;

	public DeviceSession(SdkConfig config, Listener listener) throws CommException {
		super(config, Component.CLIENT, null, listener);
		state = ClientState.SESSION_DISCONNECTED;
		// Picks the session handler by device type. No handler is created here for any other type,
		// and initialize later rejects that type.
		if (config.getDeviceType() == AstDeviceType.VIRTUALDEVICE)
			sessionHandler = new NativeConnection(config, this, ComponentType.CLIENT_SW);
		else if (config.getDeviceType() == AstDeviceType.MIDENTITY)
			sessionHandler = new NativeConnection(config, this, ComponentType.CLIENT_HW);
	}

	/**
	 * Carry out the direction given by the current give-direction state.
	 */
	private void processDirection() throws CommException {
		// Reached from confirmDirection or from the GIVE_DIRECTION reply once both halves of the
		// handshake are in; both flags are cleared first so the next handshake starts from
		// scratch.
		requireStates(ClientState.directionStates);
		directionReady = false;
		directionPending = false;
		// Each give-direction state moves to the state that awaits the follow-up and tells the app
		// or the server to go on. For example, GIVE_DIRECTION_CHANGE_PIN becomes BEGIN_PIN_CHANGE
		// and an OK ErrorCommand is sent, after which handleChangePinConfirmation is accepted.
		switch (state) {
		case GIVE_DIRECTION_DISCONNECT:
			state = ClientState.DISCONNECT_SSMS;
			sendDisconnectSsms();
			break;
		case GIVE_DIRECTION_CHANGE_PIN:
			state = ClientState.BEGIN_PIN_CHANGE;
			sendToChannel(new ErrorCommand(AstStatus.OK));
			break;
		case GIVE_DIRECTION_GET_PROPERTY:
			state = ClientState.BEGIN_SET_GET_PROPERTY;
			sendToChannel(new StatusAckCommand(AstStatus.OK));
			break;
		case GIVE_DIRECTION_SET_PROPERTY:
			state = ClientState.BEGIN_SET_GET_PROPERTY;
			sendToChannel(new StatusUpdateCommand(AstStatus.OK));
			break;
		// The alert is built from the page fields of the exit reason that onDirection stored.
		case GIVE_DIRECTION_ALERT:
			state = ClientState.ALERT_SSMS;
			sendAlert(new CommException(lastMessage.pageSize, lastMessage.pageIndex));
			break;
		default:
			break;
		}
	}

	private void sendFinalState() {
		sendToChannel(new NoArgEvent());
	}

	/**
	 * Sends the pending update notice and clears it so that a later step does not repeat it.
	 */
	private void sendUpdateNotice() {
		sendToChannel(new PayloadEvent(pendingUpdate));
		pendingUpdate = null;
	}

	private void sendDone() {
		sendToChannel(new ReleaseCommand());
	}

	/**
	 * Virtual devices exchange packets without a MAC and hardware tokens require one; every
	 * buildRequestWithMac caller takes its mode from here.
	 */
	private SecurityMode messageAuthMode() {
		return config.getDeviceType() == AstDeviceType.VIRTUALDEVICE ? SecurityMode.NO : SecurityMode.MAC;
	}

	/**
	 * Restarts the one-shot idle timer. Any earlier timer is cancelled, then a RetryTask runs once
	 * after 2 * 60 * 1000 = 120000 ms unless the timer is restarted or stopped before that.
	 */
	private void startIdleTimer() {
		stopIdleTimer();
		Logger.LOG.beginThreadBlock(logTag).appendCode(159).appendInt(2 * 60).newLine();
		idleTimer = new Timer();
		RetryTask task = new RetryTask(this);
		idleTimer.schedule(task, 2 * 60 * 1000);
	}

	private void stopIdleTimer() {
		Logger.LOG.beginThreadBlock(logTag).appendCode(161).newLine();
		// Cancel and purge drop the scheduled task, and the field is nulled, so startIdleTimer and
		// close can both call this repeatedly.
		if (idleTimer != null)
			try {
				idleTimer.cancel();
				idleTimer.purge();
				idleTimer = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
	}

	private void sendTimeout(int timeout) {
		sendToChannel(new IntValueEvent(timeout));
	}

	private void sendCheckPinReason(AstCheckPinReason reason) {
		sendToChannel(new PinCheckReasonEvent(reason));
	}

	private void sendLoginOtp(AstStatus status, byte[] otp, String userId) {
		// The OTP bytes are sent as hex text together with the stored retryCounter.
		sendToChannel(new FullStatusCommand(status, CommonUtils.toHex(otp), userId, retryCounter, 0));
	}

	private void sendChangePin(SecureChars oldPin, SecureChars puk, SecureChars newPin) throws CommException {
		// Parameters go out in the order NEW_PIN, PUK, PIN; unblockPin calls this with oldPin
		// null.
		Packet packet = buildRequestWithMac(MessageType.CHANGE_PIN, messageAuthMode());
		packet.setDirection(Direction.REQUEST);
		packet.setSource(Endpoint.CLIENT);
		packet.setDestination(Endpoint.DEVICE);
		packet.setStatus(CommandStatus.OK);
		packet.addParameter(TlvTag.NEW_PIN, SecureChars.charsOf(newPin));
		packet.addParameter(TlvTag.PUK, SecureChars.charsOf(puk));
		packet.addParameter(TlvTag.PIN, SecureChars.charsOf(oldPin));
		sendEncoded(transport, packet);
	}

	private void sendChangePinStatus(CommandStatus status, int retryCount) throws CommException {
		// Maps device statuses to app statuses. Any status other than the four listed raises
		// ERROR_UNEXPECTED_COMMAND_STATUS_CHANGE_PIN before anything reaches the app.
		AstStatus outStatus;
		switch (status) {
		case OK:
			outStatus = AstStatus.OK;
			break;
		case INVALID_PIN:
			outStatus = AstStatus.INVALID_PIN;
			break;
		case INVALID_NEW_PIN_FORMAT:
			outStatus = AstStatus.INVALID_NEW_PIN_FORMAT;
			break;
		case USER_CANCEL:
			outStatus = AstStatus.USER_CANCEL;
			break;
		default:
			throw new CommException(ErrorSource.CLIENT_MODEL, ClientErrorCode.ERROR_UNEXPECTED_COMMAND_STATUS_CHANGE_PIN
					.code);
		}
		sendToChannel(new StatusCodeCommand(outStatus, retryCount));
	}

	private synchronized void transitionTo(ClientState state) {
		// While a give-direction is already waiting, only an alert or a disconnect may replace it,
		// and the handshake flags are kept; any other request is dropped. Otherwise the flags are
		// reset, the new state is set and a PollCommand is queued on keepAlive.
		if (this.state.isDirectionState()) {
			if (state == ClientState.GIVE_DIRECTION_ALERT || state == ClientState.GIVE_DIRECTION_DISCONNECT)
				this.state = state;
		} else {
			directionReady = false;
			directionPending = false;
			this.state = state;
			keepAlive.addTask(new PollCommand());
		}
	}

	private void sendProxyDevice(byte[] event) throws CommException {
		// Wraps an already encoded server message as EMBEDDED_COMMAND inside a device-bound
		// packet; getProperty and setProperty send their SSMS requests this way.
		Packet packet = buildRequestWithMac(MessageType.PROXY_DEVICE, messageAuthMode());
		packet.setDirection(Direction.REQUEST);
		packet.setSource(Endpoint.CLIENT);
		packet.setDestination(Endpoint.DEVICE);
		packet.addParameter(TlvTag.EMBEDDED_COMMAND, event);
		sendEncoded(transport, packet);
	}

	/**
	 * Ensure that current device session is in one of the required states
	 * 
	 * @param states
	 *            All admissible states
	 * @throws CommException
	 *             In case of invalid state
	 */
	private void requireStates(ClientState... states) throws CommException {
		state.requireState(states);
	}

	/**
	 * Ensure that current device session is in one of the required states
	 * 
	 * @param states1
	 *            First part of all admissible states
	 * @param states2
	 *            Second part of all admissible states
	 * @throws CommException
	 *             In case of invalid state
	 */
	private void requireStates(ClientState[] states1, ClientState... states2) throws CommException {
		// Joins both arrays so that a shared group such as ClientState.directionStates can be
		// combined with single states; for example, 2 plus 3 states give a 5-element array that is
		// checked at once.
		ClientState[] all = new ClientState[states1.length + states2.length];
		System.arraycopy(states1, 0, all, 0, states1.length);
		System.arraycopy(states2, 0, all, states1.length, states2.length);
		state.requireState(all);
	}

	private void sendStatus(AstStatus status) {
		sendToChannel(new StatusCommand(status));
	}

	private void sendStatusWithRetries(AstStatus status, int retries) {
		sendToChannel(new StatusCodeEventCommand(status, retries));
	}

	private void sendError(CommException ex) {
		// Reports the exception's code and sub code to the app as a pair.
		sendToChannel(new IntPairCommand(ex.code, ex.subCode));
	}

	private void sendCertificateChainLink(String data) throws CommException {
		Packet packet = buildRequestWithMac(MessageType.LOAD_CERTIFICATE_CHAIN_LINK, messageAuthMode());
		packet.setDirection(Direction.REQUEST);
		packet.setSource(Endpoint.CLIENT);
		packet.setDestination(Endpoint.DEVICE);
		// The chain link arrives as Base64 text from the SDK config and is decoded to raw
		// certificate bytes here.
		packet.addParameter(TlvTag.CARDHOLDER_CERTIFICATE, Base64.decode(data, Base64.DEFAULT));
		sendEncoded(transport, packet);
	}

	private void sendAlert(CommException ex) {
		// Built directly with protocol version 2 instead of through buildRequest, and sent to the
		// server. A send failure is only logged, so callers such as onDirection and
		// processDirection carry on.
		Packet packet = new Packet(ProtocolVersion.Version_2, MessageType.ALERT);
		packet.setDirection(Direction.REQUEST);
		packet.setSource(Endpoint.CLIENT);
		packet.setDestination(Endpoint.SSMS);
		packet.addParameter(TlvTag.DISPLAY_MESSAGE, null);
		// ex.subCode goes out as the error code and ex.code as the sub-system, matching
		// handleAlert, which builds its exception from (subSystem, errorCode).
		packet.addParameter(TlvTag.ALERT_ERROR_CODE, Integer.valueOf(ex.subCode));
		packet.addParameter(TlvTag.ALERT_SUB_SYSTEM, Integer.valueOf(ex.code));
		try {
			dispatchMessage(packet);
		} catch (CommException e) {
			Logger.LOG.beginThreadBlock(logTag).appendCode(144).newLine();
		}
	}

	private void sendDisplayMessage(String text) {
		dispatchEvent(new StringCommand(text));
	}

	private void dispatchEvent(Task task) {
		// Queues a command on the device connection rather than sending a packet.
		transport.addTask(task);
	}

	private void handleAlert(Packet packet) throws CommException {
		int errorCode;
		int subSystem;
		try {
			// The display text is parsed but discarded; a malformed alert becomes
			// ERROR_TLV_PARSER_ALERT.
			final Iterator<Tlv> params = packet.getParameters().iterator();
			TlvCodec.getString(TlvTag.DISPLAY_MESSAGE, params);
			errorCode = TlvCodec.getInteger(TlvTag.ALERT_ERROR_CODE, params);
			subSystem = TlvCodec.getInteger(TlvTag.ALERT_SUB_SYSTEM, params);
		} catch (CodecException ex) {
			throw new CommException(ErrorSource.CLIENT_MODEL, ClientErrorCode.ERROR_TLV_PARSER_ALERT.code);
		}
		// Moving to SHUTTING_DOWN makes onError only log later errors. The alert is reported to
		// the app, then the link it came from, device or server, is marked disconnected.
		state = ClientState.SHUTTING_DOWN;
		sendError(new CommException(subSystem, errorCode));
		if (packet.getSource() == Endpoint.DEVICE) {
			onDeviceConnection(AstConnectionState.DISCONNECTED);
		} else {
			onConnectionState(AstConnectionState.DISCONNECTED);
		}
	}

	private void sendExchangeCapabilities() throws CommException {
		// Capabilities go to the server without a MAC, since buildRequest is used here rather than
		// buildRequestWithMac.
		Packet packet = buildRequest(MessageType.EXCHANGE_CAPABILITIES);
		packet.setDirection(Direction.REQUEST);
		packet.setSource(Endpoint.CLIENT);
		packet.setDestination(Endpoint.SSMS);

		packet.addParameter(TlvTag.CAPABILITIES, ProtocolChecker.astTypeBytes());
		dispatchMessage(packet);
	}

	private void sendGetLoginOtp() throws CommException {
		Packet packet = buildRequestWithMac(MessageType.GET_LOGIN_OTP, messageAuthMode());
		packet.setDirection(Direction.REQUEST);
		packet.setSource(Endpoint.CLIENT);
		packet.setDestination(Endpoint.DEVICE);
		sendEncoded(transport, packet);
	}

	private void sendPoll() throws CommException {
		Packet packet = buildRequestWithMac(MessageType.POLL, messageAuthMode());
		packet.setDirection(Direction.REQUEST);
		packet.setSource(Endpoint.CLIENT);
		packet.setDestination(Endpoint.DEVICE);
		packet.setStatus(CommandStatus.OK);
		sendEncoded(transport, packet);
	}

	private void sendCancelDialog() {
		sendToChannel(new ConnectionResetCommand());
	}

	private void sendDisconnectSsms() throws CommException {
		// Server-bound disconnect, built without a MAC; its response drives the SSMS branch of the
		// DISCONNECT case.
		Packet packet = buildRequest(MessageType.DISCONNECT);
		packet.setDirection(Direction.REQUEST);
		packet.setSource(Endpoint.CLIENT);
		packet.setDestination(Endpoint.SSMS);
		dispatchMessage(packet);
	}

	final void sendDisconnectDevice() throws CommException {
		// Device-bound disconnect. The DEVICE branch of the DISCONNECT case accepts the response
		// in the three disconnect states, or in any state while disconnectRequested is set.
		Packet packet = buildRequestWithMac(MessageType.DISCONNECT, messageAuthMode());
		packet.setDirection(Direction.REQUEST);
		packet.setSource(Endpoint.CLIENT);
		packet.setDestination(Endpoint.DEVICE);
		sendEncoded(transport, packet);

	}

	private void sendClientIdle() throws CommException {
		// Tells the server the client is idle. It is sent after each completed exchange and on
		// GIVE_DIRECTION replies that arrive outside a give-direction state.
		Packet packet = buildRequest(MessageType.CLIENT_IDLE);
		packet.setDirection(Direction.REQUEST);
		packet.setSource(Endpoint.CLIENT);
		packet.setDestination(Endpoint.SSMS);
		dispatchMessage(packet);
	}

	private void stopPollTimer() {
		Logger.LOG.beginThreadBlock(logTag).appendCode(139).newLine();
		if (pollTimer != null)
			try {
				pollTimer.cancel();
				pollTimer.purge();
				pollTimer = null;
			} catch (Exception e) {
				Logger.LOG.beginThreadBlock(logTag).appendCode(140).newLine();
			}
	}

	private void startPollTimer() {
		// Runs only with a positive timeoutSeconds. Any running timer is replaced, then PollTask
		// runs first after timeoutSeconds and then every timeoutSeconds; for example, 30 gives a
		// 30000 ms delay and a 30000 ms period. sendToModel calls this after each send, so the
		// first tick keeps moving back while messages flow.
		if (timeoutSeconds > 0) {
			if (pollTimer != null) {
				pollTimer.cancel();
				pollTimer.purge();
				pollTimer = null;
			}
			pollTimer = new Timer();
			final PollTask task = new PollTask(this);
			Logger.LOG.beginThreadBlock(logTag).appendCode(143).appendInt(timeoutSeconds).newLine();
			pollTimer.schedule(task, timeoutSeconds * 1000, timeoutSeconds * 1000);
		}
	}

	/**
	 * Handle user input for PIN dialog.
	 * 
	 * @param confirmation
	 *            Type of User confirmation
	 * @param pin
	 *            PIN string (numeric)
	 */
	public final void handlePinConfirmation(AstConfirmation confirmation, final SecureChars pin) throws CommException {
		// Valid only while a PIN dialog is open; the answer goes to the device as a PIN_DIALOG
		// response.
		requireStates(ClientState.REQUESTING_PIN);

		Logger.LOG.beginThreadBlock(logTag).appendCode(136).appendEnum(confirmation).newLine();

		final Packet packet = buildRequestWithMac(MessageType.PIN_DIALOG, messageAuthMode());
		packet.setDirection(Direction.RESPONSE);
		packet.setSource(Endpoint.CLIENT);
		packet.setDestination(Endpoint.DEVICE);
		// Only OK carries the PIN; cancel and timeout send just a status.
		switch (confirmation) {
		case CANCEL:
			packet.setStatus(CommandStatus.USER_CANCEL);
			break;
		case OK:
			packet.setStatus(CommandStatus.OK);
			packet.addParameter(TlvTag.PIN, SecureChars.charsOf(pin));
			break;
		case TIMEOUT:
			packet.setStatus(CommandStatus.USER_CONFIRMATION_TIMEOUT);
			break;
		default:
			break;
		}

		sendEncoded(transport, packet);

		SecureChars.wipe(pin);
		SecureChars.wipe(pin);

		// OK waits in VERIFYING_PIN for onVerifyResult or the next device message. Cancel and
		// timeout report the stored retryCounter at once and then wait for an acknowledgement or
		// another dialog.
		switch (confirmation) {
		case CANCEL:
			sendStatusWithRetries(AstStatus.USER_CANCEL, retryCounter);
			state = ClientState.AWAITING_TRANSACTION_ACKNOWLEDGE_OR_DIALOG;
			break;
		case OK:
			// verifying
			state = ClientState.VERIFYING_PIN;
			break;
		case TIMEOUT:
			sendStatusWithRetries(AstStatus.USER_CONFIRMATION_TIMEOUT, retryCounter);
			state = ClientState.AWAITING_TRANSACTION_ACKNOWLEDGE_OR_DIALOG;
			break;
		default:
			break;
		}
	}

	/**
	 * User input for change PIN dialog.
	 * 
	 * @param confirmation
	 *            Type of User confirmation
	 * @param oldPin
	 *            Old PIN to verify
	 * @param puk
	 *            PUK for authentication
	 * @param newPin
	 *            New PIN
	 */
	public final void handleChangePinConfirmation(AstConfirmation confirmation, SecureChars oldPin, SecureChars puk,
			SecureChars newPin) throws CommException {
		requireStates(ClientState.BEGIN_PIN_CHANGE);
		// Any answer other than OK, timeout included, is treated as a user cancel: USER_CANCEL
		// with zero retries is reported, the server is told the client is idle, and the state
		// returns to CLIENT_IDLE.
		if (confirmation == AstConfirmation.OK) {
			sendChangePin(oldPin, puk, newPin);
			state = ClientState.CHANGING_PIN;
		} else {
			sendChangePinStatus(CommandStatus.USER_CANCEL, 0);
			sendClientIdle();
			state = ClientState.CLIENT_IDLE;
		}
		// All three secrets are wiped after use on both paths.
		SecureChars.wipe(oldPin);
		SecureChars.wipe(puk);
		SecureChars.wipe(newPin);
	}

	/**
	 * User Input for Transaction Dialog.
	 * 
	 * @param confirmation
	 *            Type of User confirmation
	 * @param input
	 *            Input string (if user input was accepted and needed)
	 */
	public final void handleTransactionConfirmation(AstConfirmation confirmation, String input) throws CommException {
		requireStates(ClientState.REQUESTING_TRANSACTION_DIALOG);

		Logger.LOG.beginThreadBlock(logTag).appendCode(138).appendText(confirmation.toString()).newLine();

		final Packet packet = buildRequestWithMac(MessageType.DISPLAY_TRANSACTION_DIALOG, messageAuthMode());
		packet.setDirection(Direction.RESPONSE);
		packet.setSource(Endpoint.CLIENT);
		packet.setDestination(Endpoint.DEVICE);

		// Only OK carries the input text as DISPLAY_MESSAGE; CANCEL and any other value send
		// USER_CANCEL.
		switch (confirmation) {
		case OK:
			packet.setStatus(CommandStatus.OK);
			packet.addParameter(TlvTag.DISPLAY_MESSAGE, input);
			break;
		case TIMEOUT:
			packet.setStatus(CommandStatus.USER_CONFIRMATION_TIMEOUT);
			break;
		case CANCEL:
		default:
			packet.setStatus(CommandStatus.USER_CANCEL);
			break;
		}

		sendEncoded(transport, packet);

		// The outcome for the app is held until TRANSACTION_ACKNOWLEDGEMENT arrives, which reports
		// it and then clears it.
		switch (confirmation) {
		case OK:
			confirmationStatus = AstStatus.OK;
			break;
		case TIMEOUT:
			confirmationStatus = AstStatus.USER_CONFIRMATION_TIMEOUT;
			break;
		case CANCEL:
		default:
			confirmationStatus = AstStatus.USER_CANCEL;
			break;

		}
		// wait for acknowledge
		state = ClientState.AWAITING_CONFIRMED_TRANSACTION;
	}

	/**
	 * State of the connection to the server is changed
	 * 
	 * @param state
	 *            connection state
	 */
	public final void onConnectionState(AstConnectionState state) {
		// CONNECTED only marks the session. RECONNECTED also restarts polling, and any other value
		// stops polling; the app is told the state in every case.
		if (state == AstConnectionState.CONNECTED) {
			sessionState = ConnectionState.CONNECTED;
		} else if (state == AstConnectionState.RECONNECTED) {
			startPollTimer();
			sessionState = ConnectionState.CONNECTED;
		} else {
			stopPollTimer();
			sessionState = ConnectionState.DISCONNECTED;
		}
		sendToChannel(new ConnectionCommand(state));
	}

	/**
	 * Evaluate status of connecting to the token device. If things are OK the device is reset next.
	 * 
	 * @param status
	 *            AST status of connect operation
	 */
	public final void onHardwareStatus(AstStatus status) throws CommException {
		// The outcome is forwarded to the app before branching, so a failure is reported even
		// though the state falls back to HARDWARE_AWAIT_CONNECT for another onDeviceDetect.
		requireStates(ClientState.HARDWARE_CONNECTING);
		sendToChannel(new StatusNotifyCommand(status));
		if (status == AstStatus.OK) {
			state = ClientState.HARDWARE_DEVICE_RESET;
			// The reset goes out without a MAC, and validateMac likewise accepts a DEVICE_RESET
			// reply from the device without requiring MAC mode.
			final Packet packet = buildRequest(MessageType.DEVICE_RESET);
			packet.setDirection(Direction.REQUEST);
			packet.setSource(Endpoint.CLIENT);
			packet.setDestination(Endpoint.DEVICE);
			sendEncoded(transport, packet);
		} else {
			// error happened. go to awaiting connect again.
			state = ClientState.HARDWARE_AWAIT_CONNECT;
		}
	}

	/**
	 * Result of the PIN verification.
	 * 
	 * @param status
	 *            Status of the verification
	 * @param attempts
	 *            Number of remaining attempts to enter PIN
	 */
	public final void onVerifyResult(AstStatus status, int attempts) throws CommException {
		// The device's attempt count replaces retryCounter and is reported with the status; the
		// session then waits for an acknowledgement or the next dialog.
		requireStates(ClientState.VERIFYING_PIN);
		retryCounter = attempts;
		sendStatusWithRetries(status, attempts);
		state = ClientState.AWAITING_TRANSACTION_ACKNOWLEDGE_OR_DIALOG;
	}

	/**
	 * Decide what to do next for the given exit reason.
	 */
	public final void onDirection(RefKey lastMessage) throws CommException {
		Logger.LOG.beginThreadBlock(logTag).appendCode(148).appendText(lastMessage.toString()).appendCode(149)
				.appendText(sessionState.toString()).appendCode(150).appendText(deviceState.toString())
				.appendCode(151).appendText(state.toString()).appendCode(152).appendBoolean(handleAlerts)
				.appendCode(153).newLine();

		// An update exit while a user dialog or a hardware message poll is open only cancels that
		// dialog; the state and lastMessage are left as they are.
		if (lastMessage.ref == DeviceOperation.DO_UPDATE
				&& (state.isAwaitingUser() || state.isPollDisplayMessage())) {
			// cancel dialog
			sendCancelDialog();
		} else if (sessionState == ConnectionState.CONNECTED) {
			this.lastMessage = lastMessage;
			// With handleAlerts set, ALERT sends an alert to the server, and DO_EXIT or DO_UPDATE
			// starts the server disconnect. With it cleared, the same reasons become
			// GIVE_DIRECTION_ALERT or GIVE_DIRECTION_DISCONNECT and wait for the handshake. Any
			// other reason raises ERROR_UNHANDLED_EXIT_REASON.
			if (handleAlerts && lastMessage.ref == DeviceOperation.ALERT) {
				state = ClientState.ALERT_SSMS;
				sendAlert(new CommException(lastMessage.pageSize, lastMessage.pageIndex));
			} else if (handleAlerts
					&& (lastMessage.ref == DeviceOperation.DO_EXIT || lastMessage.ref == DeviceOperation.DO_UPDATE)) {
				state = ClientState.DISCONNECT_SSMS;
				sendDisconnectSsms();
			} else if (!handleAlerts && lastMessage.ref == DeviceOperation.ALERT) {
				transitionTo(ClientState.GIVE_DIRECTION_ALERT);
			} else if (!handleAlerts
					&& (lastMessage.ref == DeviceOperation.DO_EXIT || lastMessage.ref == DeviceOperation.DO_UPDATE)) {
				transitionTo(ClientState.GIVE_DIRECTION_DISCONNECT);
			} else {
				throw new CommException(ErrorSource.CLIENT_MODEL, ClientErrorCode.ERROR_UNHANDLED_EXIT_REASON.code);
			}
		} else if (deviceState == ConnectionState.CONNECTED) {
			state = ClientState.DISCONNECT_DEVICE;
			sendDisconnectDevice();
		} else {
			state = ClientState.FINAL_STATE;
			sendFinalState();
		}
	}

	/**
	 * An error occurred in the state machine. It is forwarded unless the session is shutting down.
	 * 
	 * @param error
	 *            the error
	 */
	@Override
	public final void onError(CommException error) {
		// Errors raised while disconnecting, shutting down or finished are only logged, so the app
		// sees no error during teardown.
		if (state == ClientState.DISCONNECT_DEVICE || state == ClientState.DISCONNECT_SSMS
				|| state == ClientState.SHUTTING_DOWN || state == ClientState.FINAL_STATE) {
			Logger.LOG.beginThreadBlock(logTag).appendCode(145).appendInt(error.code).appendCode(146)
					.appendInt(error.subCode).appendCode(147).appendText(state.toString()).newLine();
		} else
			sendError(error);
	}

	/**
	 * An error occurred on a connection.
	 * 
	 * @param error
	 *            the error
	 * @param request
	 *            the request on which it occurred
	 */
	@Override
	public final void handle(CommException error, Request request) {
		// Example: a device read error while the session is CLIENT_IDLE and the device is
		// connected is not reported as an error, but the device is still marked disconnected
		// below.
		boolean cannotLoseConnectionInState = request.component == Component.DEVICE
				&& deviceState == ConnectionState.CONNECTED
				&& state == ClientState.CLIENT_IDLE
				&& (error.subCode == DeviceErrorCode.ERROR_BT_IO_ERROR_DURING_READ.code
						|| error.subCode == DeviceErrorCode.ERROR_BT_ACKNOWLEDGE_MISMATCH.code || error.subCode == DeviceErrorCode.DEVICE_ERROR_CONNECTION_LOST
							.code);

		if (!cannotLoseConnectionInState)
			onError(error);
		else
			Logger.LOG.beginThreadBlock(logTag).appendCode(154).appendEnum(request.component).newLine();

		// A failed request also drops the link it used, but only if that link was connected, so
		// the app hears about each disconnect once.
		if (request.component == Component.NATIVE_SSMS && sessionState == ConnectionState.CONNECTED) {
			onConnectionState(AstConnectionState.DISCONNECTED);
		} else if (request.component == Component.DEVICE && deviceState == ConnectionState.CONNECTED)
			onDeviceConnection(AstConnectionState.DISCONNECTED);
	}

	/**
	 * Start the login with the given PIN.
	 * 
	 * @param pin
	 *            PIN used for verify
	 */
	public final void onCertificateAvailable(SecureChars pin) throws CommException {
		// Only hardware tokens log in this way. The PIN is stored for START_DEVICE_HELLO, and
		// capability exchange with the server begins.
		requireStates(ClientState.HARDWARE_AWAIT_DO_LOGIN);
		if (config.getDeviceType() != AstDeviceType.MIDENTITY) {
			throw new CommException(ErrorSource.CLIENT_MODEL, ClientErrorCode.ERROR_UNEXPECTED_DEVICE_TYPE.code);
		}
		this.pin = pin;
		state = ClientState.EXCHANGE_CAPABILITIES;
		sendExchangeCapabilities();
	}

	/**
	 * Send PIN and PUK for the transport PIN handling.
	 * 
	 * @param newPin
	 *            The PIN to set.
	 * @param puk
	 *            The PUK.
	 */
	public final void onUnblockPin(SecureChars newPin, SecureChars puk) throws CommException {
		// Sends the PUK and the new PIN for the transport PIN; the reply arrives as
		// HANDLE_TRANSPORT_PIN. Both secrets are wiped after sending.
		requireStates(ClientState.HARDWARE_TRANSPORT_BEGIN);
		state = ClientState.HARDWARE_TRANSPORT_PERFORM;

		Packet packet = buildRequestWithMac(MessageType.HANDLE_TRANSPORT_PIN, messageAuthMode());
		packet.setDirection(Direction.REQUEST);
		packet.setSource(Endpoint.CLIENT);
		packet.setDestination(Endpoint.DEVICE);
		packet.addParameter(TlvTag.PUK, SecureChars.charsOf(puk));
		packet.addParameter(TlvTag.PIN, SecureChars.charsOf(newPin));
		sendEncoded(transport, packet);

		SecureChars.wipe(newPin);
		SecureChars.wipe(puk);
	}

	@Override
	final public void handleMessage(Packet packet) throws CommException {
		AstPropertyType astPropertyType = null;
		byte[] value = null;
		AstStatus status = null;
		MessageType messageType = MessageType.fromCode(packet.getCommand());
		// Login idle tracking for hardware tokens in AuthMode.BOTH. The first GET_LOGIN_OTP from
		// the device marks the login connected, and from then on every device message except
		// DISCONNECT restarts the 120-second idle timer.
		if (config.getAuthMode() == AuthMode.BOTH
				&& MessageType.fromCode(packet.getCommand()) != MessageType.DISCONNECT
				&& packet.getSource() == Endpoint.DEVICE
				&& config.getDeviceType() == AstDeviceType.MIDENTITY) {
			if (loginState == ConnectionState.CONNECTED) {
				startIdleTimer();
			} else if (MessageType.fromCode(packet.getCommand()) == MessageType.GET_LOGIN_OTP) {
				loginState = ConnectionState.CONNECTED;
				Logger.LOG.beginThreadBlock(logTag).appendCode(133).appendEnum(loginState).newLine();
				startIdleTimer();
			}
		}
		switch (messageType) {
		case CHANGE_PIN: {
			// One reply serves both the user PIN change and the PUK unblock; the state that sent
			// the request picks the path.
			requireStates(ClientState.CHANGING_PIN, ClientState.HARDWARE_UNBLOCK_PERFORM,
					ClientState.HARDWARE_UNBLOCK_PERFORM_IN_LOGIN);
			AstStatus outStatus;
			if (packet.getStatus() == CommandStatus.OK || packet.getStatus() == CommandStatus.INVALID_PIN
					|| packet.getStatus() == CommandStatus.INVALID_NEW_PIN_FORMAT) {
				CommandStatus status1 = packet.getStatus();
				int retryCounter1;

				try {
					final Iterator<Tlv> params = packet.getParameters().iterator();
					retryCounter1 = TlvCodec.getInteger(TlvTag.RETRY_COUNTER, params);
				} catch (CodecException ex) {
					throw new CommException(ErrorSource.CLIENT_MODEL, ClientErrorCode.ERROR_TLV_PARSER_CHANGE_PIN.code);
				}
				// A user PIN change reports the mapped status with the device's retry count and
				// returns to idle.
				if (state == ClientState.CHANGING_PIN) {
					state = ClientState.CLIENT_IDLE;
					sendChangePinStatus(status1, retryCounter1);
					sendClientIdle();
				} else {
					// During unblock, INVALID_PIN means the PUK was rejected, so it is reported as
					// INVALID_PUK; unexpected statuses become INTERNAL_ERROR.
					switch (status1) {
					case OK:
						outStatus = AstStatus.OK;
						break;
					case INVALID_PIN:
						outStatus = AstStatus.INVALID_PUK;
						break;
					case INVALID_NEW_PIN_FORMAT:
						outStatus = AstStatus.INVALID_NEW_PIN_FORMAT;
						break;
					default:
						outStatus = AstStatus.INTERNAL_ERROR;
					}
					// An unblock started during login always returns to HARDWARE_AWAIT_DO_LOGIN.
					// An unblock during setup goes on to the certificate chain on success, or
					// waits in HARDWARE_UNBLOCK_BEGIN for another try on failure.
					if (state == ClientState.HARDWARE_UNBLOCK_PERFORM_IN_LOGIN) {
						state = ClientState.HARDWARE_AWAIT_DO_LOGIN;
					} else if (outStatus == AstStatus.OK) {
						state = ClientState.HARDWARE_LOAD_CERTIFICATE_CHAINLINK_CA;
						sendCertificateChainLink(config.getSdkConfig().getCertificateSsmsCaCv());
					} else {
						state = ClientState.HARDWARE_UNBLOCK_BEGIN;
					}
					sendToChannel(new StatusCountCommand(outStatus, retryCounter1));
				}
			} else {
				throw new CommException(ErrorSource.CLIENT_MODEL,
						ClientErrorCode.ERROR_UNEXPECTED_COMMAND_STATUS_CHANGE_PIN.code);
			}
		}
			break;

		case CHECK_PIN: {
			requireStates(ClientState.HARDWARE_CHECK_PIN);
			if (packet.getStatus() == CommandStatus.OK) {
				Integer pinStatus;

				try {
					final Iterator<Tlv> params = packet.getParameters().iterator();
					// Only the PIN state is used. The four length entries are parsed and
					// discarded, and a parse failure in any of them raises
					// ERROR_TLV_PARSER_CHECK_PIN.
					pinStatus = TlvCodec.getInteger(TlvTag.PIN_STATE, params);
					TlvCodec.getInteger(TlvTag.PIN_MIN_LENGTH, params);
					TlvCodec.getInteger(TlvTag.PIN_MAX_LENGTH, params);
					TlvCodec.getInteger(TlvTag.PUK_MIN_LENGTH, params);
					TlvCodec.getInteger(TlvTag.PUK_MAX_LENGTH, params);
				} catch (CodecException ex) {
					throw new CommException(ErrorSource.CLIENT_MODEL, ClientErrorCode.ERROR_TLV_PARSER_CHECK_PIN.code);
				}

				final SmartCardStatus status1 = SmartCardStatus.fromCode(pinStatus);
				// SC_OK goes on to load the certificate chain, and SC_BLOCKED waits for
				// unblockPin. The two transport cases send their reason to the app and wait for
				// onUnblockPin; any other state is an error.
				switch (status1) {
				case SC_OK:
					state = ClientState.HARDWARE_LOAD_CERTIFICATE_CHAINLINK_CA;
					sendCertificateChainLink(config.getSdkConfig().getCertificateSsmsCaCv());
					break;
				case SC_BLOCKED:
					state = ClientState.HARDWARE_UNBLOCK_BEGIN;
					sendToChannel(new CancelCommand());
					break;
				case SC_NEED_PIN:
					state = ClientState.HARDWARE_TRANSPORT_BEGIN;
					sendCheckPinReason(AstCheckPinReason.SC_NEED_PIN);
					break;
				case SC_NEED_PUK_PIN:
					state = ClientState.HARDWARE_TRANSPORT_BEGIN;
					sendCheckPinReason(AstCheckPinReason.SC_NEED_PUK_PIN);
					break;
				default:
					Logger.LOG.beginThreadBlock(logTag).appendText(ClientErrorCode.ERROR_UNEXPECTED_SMARTCARD_STATE.toString())
							.newLine();
					throw new CommException(ErrorSource.CLIENT_MODEL, ClientErrorCode.ERROR_UNEXPECTED_SMARTCARD_STATE
							.code);

				}
			} else {
				throw new CommException(ErrorSource.CLIENT_MODEL,
						ClientErrorCode.ERROR_UNEXPECTED_COMMAND_STATUS_CHECK_PIN.code);
			}
		}
			break;

		case HANDLE_TRANSPORT_PIN: {
			// the token took the new PIN (and goes on as after a PIN check) or refused the transport PIN
			requireStates(ClientState.HARDWARE_TRANSPORT_PERFORM);
			// Success continues as after a good PIN check. A refusal returns to
			// HARDWARE_TRANSPORT_BEGIN so that onUnblockPin can be called again, with INVALID_PIN
			// reported as INVALID_PUK.
			if (packet.getStatus() == CommandStatus.OK) {
				state = ClientState.HARDWARE_LOAD_CERTIFICATE_CHAINLINK_CA;
				sendCertificateChainLink(config.getSdkConfig().getCertificateSsmsCaCv());
				sendToChannel(new StatusNotifyEvent(AstStatus.OK));
			} else {
				state = ClientState.HARDWARE_TRANSPORT_BEGIN;
				sendToChannel(new StatusNotifyEvent(packet.getStatus() == CommandStatus.INVALID_PIN ? AstStatus.INVALID_PUK
						: AstStatus.INTERNAL_ERROR));
			}
		}
			break;

		case DEVICE_RESET: {
			requireStates(ClientState.HARDWARE_DEVICE_RESET);
			if (packet.getStatus() == CommandStatus.OK) {
				// The crypto context is reset after a successful reset, so EXCHANGE_PROPERTIES is
				// built on a fresh context.
				cryptoContext.reset();
				state = ClientState.HARDWARE_EXCHANGE_PROPERTIES;
				final Packet encodedEvent = buildRequestWithMac(MessageType.EXCHANGE_PROPERTIES, messageAuthMode());
				encodedEvent.setDirection(Direction.REQUEST);
				encodedEvent.setSource(Endpoint.CLIENT);
				encodedEvent.setDestination(Endpoint.DEVICE);
				encodedEvent.addParameter(TlvTag.CAPABILITIES, ProtocolChecker.astDeviceBytes());
				sendEncoded(transport, encodedEvent);
			} else {
				// Any reset status other than OK stops the setup.
				throw new CommException(ErrorSource.CLIENT_MODEL, ClientErrorCode.ERROR_COMMAND_NOT_YET_IMPLEMENTED
						.code);
			}
		}
			break;
		case EXCHANGE_PROPERTIES: {
			requireStates(ClientState.HARDWARE_EXCHANGE_PROPERTIES);
			if (packet.getStatus() == CommandStatus.OK) {
				byte[] deviceCapabilities;
				try {
					final Iterator<Tlv> params = packet.getParameters().iterator();
					TlvCodec.getInteger(TlvTag.DEVICE_TYPE, params);
					deviceCapabilities = TlvCodec.getByteArray(TlvTag.CAPABILITIES, params);
				} catch (CodecException ex) {
					Logger.LOG.beginThreadBlock(logTag)
							.appendText(ClientErrorCode.ERROR_TLV_PARSER_EXCHANGE_PROPERTIES.toString()).appendThrowable(ex)
							.newLine();
					throw new CommException(ErrorSource.CLIENT_MODEL, ClientErrorCode.ERROR_TLV_PARSER_EXCHANGE_PROPERTIES
							.code);
				}
				// The device type is parsed and dropped; the capability bytes must pass
				// ProtocolChecker.isAstDevice or the setup stops.
				if (!ProtocolChecker.isAstDevice(deviceCapabilities)) {
					Logger.LOG.beginThreadBlock(logTag)
							.appendText(ClientErrorCode.ERROR_EXCHANGE_PROPERTIES_INCONSISTENT_CAPABILITIES.toString())
							.newLine();
					throw new CommException(ErrorSource.CLIENT_MODEL,
							ClientErrorCode.ERROR_EXCHANGE_PROPERTIES_INCONSISTENT_CAPABILITIES.code);
				}
				// device is connected
				onDeviceConnection(AstConnectionState.CONNECTED);

				// The device was just marked connected. The app is now asked for the information
				// keys, with the device name only when the config asks for it, and
				// sendDeviceInformation continues from here.
				state = ClientState.HARDWARE_GET_DEVICE_INFORMATION;
				final ArrayList<AstInformationKey> keys = new ArrayList<AstInformationKey>();
				if (config.isUseDeviceName()) {
					keys.add(AstInformationKey.LOCAL_KS_DEVICE_NAME);
				}
				keys.add(AstInformationKey.DEVICE_SERIAL_NUMBER);
				keys.add(AstInformationKey.DEVICE_HARDWARE_VERSION);
				dispatchEvent(new InformationKeysCommand(keys));

			} else {
				throw new CommException(ErrorSource.CLIENT_MODEL,
						ClientErrorCode.ERROR_UNEXPECTED_COMMAND_STATUS_EXCHANGE_PROPERTIES.code);
			}
		}
			break;
		case EXCHANGE_CAPABILITIES: {
			requireStates(ClientState.EXCHANGE_CAPABILITIES);
			if (packet.getStatus() == CommandStatus.OK) {
				byte[] serverCapabilities;
				try {
					final Iterator<Tlv> params = packet.getParameters().iterator();
					serverCapabilities = TlvCodec.getByteArray(TlvTag.CAPABILITIES, params);
				} catch (CodecException ex) {
					throw new CommException(ErrorSource.CLIENT_MODEL, ClientErrorCode.ERROR_TLV_PARSER_EXCHANGE_CAPABILITIES
							.code);
				}
				if (!ProtocolChecker.isAst(serverCapabilities)) {
					Logger.LOG
							.beginThreadBlock(logTag)
							.appendText(
									ClientErrorCode.ERROR_EXCHANGE_CAPABILITIES_INCONSISTENT_CAPABILITIES.toString()
											+ CommonUtils.toHex(serverCapabilities)).newLine();
					throw new CommException(ErrorSource.CLIENT_MODEL,
							ClientErrorCode.ERROR_EXCHANGE_CAPABILITIES_INCONSISTENT_CAPABILITIES.code);
				}

				// A hardware token's server session counts as connected after its first good
				// capability exchange; a virtual device was already marked connected in
				// initialize.
				if (config.getDeviceType() == AstDeviceType.MIDENTITY
						&& sessionState != ConnectionState.CONNECTED) {
					onConnectionState(AstConnectionState.CONNECTED);
				}

				state = ClientState.SESSION_CONNECTING;
				final SecureChars pinToSync = pin;
				// START_DEVICE_HELLO carries the hello timeout, client details, PIN and client
				// risks. The PIN is wiped right after the send, so another try needs a new PIN
				// through onCertificateAvailable.
				final Packet encodedEvent = buildRequestWithMac(MessageType.START_DEVICE_HELLO, messageAuthMode());
				encodedEvent.setDirection(Direction.REQUEST);
				encodedEvent.setSource(Endpoint.CLIENT);
				encodedEvent.setDestination(Endpoint.DEVICE);
				encodedEvent.addParameter(TlvTag.TIMEOUT_VALUE, Integer.valueOf(helloTimeout));
				encodedEvent.addParameter(TlvTag.LOCALE, config.getLocale());
				encodedEvent.addParameter(TlvTag.SHORT_OTP, Boolean.valueOf(false));
				encodedEvent.addParameter(TlvTag.CLIENT_TYPE, Integer.valueOf(config.getDeviceInfo().getCode()));
				encodedEvent.addParameter(TlvTag.CLIENT_VERSION, config.getAppVersion());
				encodedEvent.addParameter(TlvTag.CLIENT_CHECKSUM, nativeInterface.nb_8());
				encodedEvent.addParameter(TlvTag.PIN, SecureChars.charsOf(pinToSync));
				encodedEvent.addParameter(TlvTag.CLIENT_OS_VERSION, config.getOsVersion());
				encodedEvent.addParameter(TlvTag.CLIENT_DEVICE, config.getDeviceName());
				encodedEvent.addParameter(TlvTag.CLIENT_RISKS, clientRisks);
				encodedEvent.addParameter(TlvTag.APP_NAME, config.getAppName());
				// send it
				sendEncoded(transport, encodedEvent);
				// ASAP
				SecureChars.wipe(pin);
			} else {
				throw new CommException(ErrorSource.CLIENT_MODEL,
						ClientErrorCode.ERROR_UNEXPECTED_COMMAND_STATUS_EXCHANGE_CAPABILITIES.code);
			}
		}
			break;

		case START_DEVICE_HELLO: {
			requireStates(ClientState.SESSION_CONNECTING, ClientState.HARDWARE_ACTIVATION_PENDING);
			// Both states may receive this reply, but OK and UPDATE_AVAILABLE are narrowed again
			// to SESSION_CONNECTING; the other statuses apply in either state.
			switch (packet.getStatus()) {
			case OK:
				requireStates(ClientState.SESSION_CONNECTING);
				sendGetLoginOtp();
				state = ClientState.AWAITING_LOGIN_OTP;
				break;
			// A wrong PIN stores the remaining attempts, reports INVALID_PIN with no user id, and
			// returns to HARDWARE_AWAIT_DO_LOGIN for another onCertificateAvailable.
			case INVALID_PIN:
				try {
					final Iterator<Tlv> params = packet.getParameters().iterator();
					retryCounter = TlvCodec.getInteger(TlvTag.RETRY_COUNTER, params);
				} catch (CodecException ex) {
					throw new CommException(ErrorSource.CLIENT_MODEL, ClientErrorCode.ERROR_TLV_PARSER_START_DEVICE_HELLO
							.code);
				}
				sendLoginOtp(AstStatus.INVALID_PIN, new byte[6], new String(""));
				state = ClientState.HARDWARE_AWAIT_DO_LOGIN;
				break;
			// Registration and activation first disconnect the device. The DISCONNECT replies then
			// disconnect the server and return to HARDWARE_AWAIT_DO_LOGIN with APP_REGISTERED or
			// OK.
			case APP_REGISTERED:
				state = ClientState.DISCONNECT_DEVICE_REGISTRATION;
				sendDisconnectDevice();
				break;
			case ACTIVATION_SUCCESSFUL:
				state = ClientState.DISCONNECT_DEVICE_ACTIVATION;
				sendDisconnectDevice();
				break;
			// An expired code ends the try in HARDWARE_ACTIVATION_FAILED, from which activate may
			// be called again.
			case ACTIVATION_CODE_EXPIRED:
				sendStatus(AstStatus.ACTIVATION_CODE_EXPIRED);
				sendDone();
				state = ClientState.HARDWARE_ACTIVATION_FAILED;
				break;
			// An optional update is kept in pendingUpdate and login goes on; GET_LOGIN_OTP later
			// reports UPDATE_AVAILABLE and sends the notice.
			case UPDATE_AVAILABLE:
				requireStates(ClientState.SESSION_CONNECTING);
				try {
					final Iterator<Tlv> params = packet.getParameters().iterator();
					String downloadUrl = TlvCodec.getString(TlvTag.DOWNLOAD_URL, params);
					int updateTypeInt = TlvCodec.getInteger(TlvTag.UPDATE_TYPE, params);
					int expiredInSeconds = TlvCodec.getInteger(TlvTag.EXPIRED_IN_SECONDS, params);
					String infoUrl = TlvCodec.getString(TlvTag.INFO_URL, params);
					pendingUpdate = new UpdateStatusKey(AstStatus.UPDATE_AVAILABLE, downloadUrl, infoUrl,
							UpdateFactory.toUpdateType(updateTypeInt), expiredInSeconds);
				} catch (CodecException ex) {
					throw new CommException(ErrorSource.CLIENT_MODEL, ClientErrorCode.ERROR_TLV_PARSER_START_DEVICE_HELLO
							.code);
				}
				sendGetLoginOtp();
				state = ClientState.AWAITING_LOGIN_OTP;
				break;
			// A necessary update stops the login: the status and the notice go to the app, and the
			// device is disconnected.
			case UPDATE_NECESSARY:
				try {
					final Iterator<Tlv> params = packet.getParameters().iterator();
					String downloadUrl = TlvCodec.getString(TlvTag.DOWNLOAD_URL, params);
					int updateTypeInt = TlvCodec.getInteger(TlvTag.UPDATE_TYPE, params);
					String infoUrl = TlvCodec.getString(TlvTag.INFO_URL, params);
					pendingUpdate = new UpdateStatusKey(AstStatus.UPDATE_NECESSARY, downloadUrl, infoUrl,
							UpdateFactory.toUpdateType(updateTypeInt));
				} catch (CodecException ex) {
					throw new CommException(ErrorSource.CLIENT_MODEL, ClientErrorCode.ERROR_TLV_PARSER_START_DEVICE_HELLO
							.code);
				}
				sendLoginOtp(AstStatus.UPDATE_NECESSARY, new byte[6], new String(""));
				sendUpdateNotice();
				state = ClientState.DISCONNECT_DEVICE;
				sendDisconnectDevice();
				break;
			default:
				throw new CommException(ErrorSource.CLIENT_MODEL,
						ClientErrorCode.ERROR_UNEXPECTED_COMMAND_STATUS_START_DEVICE_HELLO.code);
			}
		}
			break;
		case GET_LOGIN_OTP: {
			requireStates(ClientState.AWAITING_LOGIN_OTP);
			if (packet.getStatus() == CommandStatus.OK) {
				String authenticationResponse;
				try {
					final Iterator<Tlv> params = packet.getParameters().iterator();
					authenticationResponse = TlvCodec.getString(TlvTag.USER_ID, params);
					// This value becomes the poll period used by startPollTimer.
					timeoutSeconds = TlvCodec.getInteger(TlvTag.TIMEOUT_VALUE, params);
					value = TlvCodec.getByteArray(TlvTag.LOGIN_OTP, params);
				} catch (CodecException ex) {
					throw new CommException(ErrorSource.CLIENT_MODEL, ClientErrorCode.ERROR_TLV_PARSER_GET_LOGIN_OTP
							.code);
				}
				if (pendingUpdate == null) {
					sendLoginOtp(AstStatus.OK, value, authenticationResponse);
				} else {
					sendLoginOtp(AstStatus.UPDATE_AVAILABLE, value, authenticationResponse);
					sendUpdateNotice();
				}
				// Login is complete, and the server is told the client is idle.
				sendClientIdle();
				state = ClientState.CLIENT_IDLE;
			} else {
				throw new CommException(ErrorSource.CLIENT_MODEL,
						ClientErrorCode.ERROR_UNEXPECTED_COMMAND_STATUS_GET_LOGIN_OTP.code);
			}
		}
			break;
		case GET_CERTIFICATE: {
			requireStates(ClientState.HARDWARE_GET_CERTIFICATE);
			CommandStatus status1 = packet.getStatus();
			// NO_CERTIFICATE_FOUND is accepted. The app still gets the header list and login may
			// go on; only the certificate command is left out.
			if (status1 == CommandStatus.OK || status1 == CommandStatus.NO_CERTIFICATE_FOUND) {
				byte[] certificate = null;
				if (status1 == CommandStatus.OK) {
					try {
						final Iterator<Tlv> params = packet.getParameters().iterator();
						certificate = TlvCodec.getByteArray(TlvTag.CERTIFICATE, params);
					} catch (CodecException ex) {
						Logger.LOG.beginThreadBlock(logTag).appendCode(157).appendThrowable(ex).newLine();
						throw new CommException(ErrorSource.CLIENT_MODEL, ClientErrorCode.ERROR_TLV_PARSER_GET_CERTIFICATE
								.code);
					}
				}
				state = ClientState.HARDWARE_AWAIT_DO_LOGIN;
				sendToChannel(new HeaderListCommand());
				if (status1 == CommandStatus.OK)
					sendToChannel(new ByteArrayCommand(certificate));
				else {
					Logger.LOG.beginThreadBlock(logTag).appendCode(158).newLine();
				}
			} else {
				throw new CommException(ErrorSource.CLIENT_MODEL,
						ClientErrorCode.ERROR_UNEXPECTED_COMMAND_STATUS_GET_CERTIFICATE.code);
			}
		}
			break;
		case LOAD_CERTIFICATE_CHAIN_LINK: {
			requireStates(ClientState.HARDWARE_LOAD_CERTIFICATE_CHAINLINK_CA,
					ClientState.HARDWARE_LOAD_CERTIFICATE_CHAINLINK_CA_ASM);
			if (packet.getStatus() == CommandStatus.OK) {
				// The two chain links are loaded in order, first the CA link and then the CA ASM
				// link; after the second is acknowledged, the cardholder certificate is requested.
				if (state == ClientState.HARDWARE_LOAD_CERTIFICATE_CHAINLINK_CA) {
					state = ClientState.HARDWARE_LOAD_CERTIFICATE_CHAINLINK_CA_ASM;
					sendCertificateChainLink(config.getSdkConfig().getCertificateSsmsCaAsmCv());
					// when second chainlink is ack
				} else {
					state = ClientState.HARDWARE_GET_CERTIFICATE;
					final Packet eventGetCertificate = buildRequestWithMac(MessageType.GET_CERTIFICATE,
							messageAuthMode());
					eventGetCertificate.setDirection(Direction.REQUEST);
					eventGetCertificate.setSource(Endpoint.CLIENT);
					eventGetCertificate.setDestination(Endpoint.DEVICE);
					sendEncoded(transport, eventGetCertificate);
				}
			} else {
				// A refusal carries the device's alert codes, which become the thrown exception.
				int errorCode1;
				int subSystem1;

				try {
					final Iterator<Tlv> params = packet.getParameters().iterator();
					errorCode1 = TlvCodec.getInteger(TlvTag.ALERT_ERROR_CODE, params);
					subSystem1 = TlvCodec.getInteger(TlvTag.ALERT_SUB_SYSTEM, params);
				} catch (CodecException ex) {
					throw new CommException(ErrorSource.CLIENT_MODEL,
							ClientErrorCode.ERROR_TLV_PARSER_LOAD_CERTIFICATE_CHAIN_LINK.code);
				}

				throw new CommException(subSystem1, errorCode1);
			}
		}
			break;

		case DISPLAY_TRANSACTION_DIALOG: {
			// A transaction dialog may interrupt a pending give-direction. In that case the app's
			// direction dialog is cancelled and the session is treated as idle.
			requireStates(ClientState.directionStates, ClientState.CLIENT_IDLE,
					ClientState.AWAITING_TRANSACTION_ACKNOWLEDGE_OR_DIALOG, ClientState.VERIFYING_PIN);
			if (packet.getStatus() == CommandStatus.OK) {
				if (state.isDirectionState()) {
					sendCancelDialog();
					state = ClientState.CLIENT_IDLE;
				}

				// Arriving while the PIN is being verified means it was accepted, so OK with zero
				// retries is reported first.
				if (state == ClientState.VERIFYING_PIN) {
					sendStatusWithRetries(AstStatus.OK, 0);
				}
				int timeout;
				String displayMessage;
				int confirmableType;
				try {
					final Iterator<Tlv> params = packet.getParameters().iterator();
					displayMessage = TlvCodec.getString(TlvTag.DISPLAY_MESSAGE, params);
					timeout = TlvCodec.getInteger(TlvTag.TIMEOUT_VALUE, params);
					confirmableType = TlvCodec.getInteger(TlvTag.CONFIRMATION_TYPE, params);

				} catch (CodecException ex) {
					throw new CommException(ErrorSource.CLIENT_MODEL,
							ClientErrorCode.ERROR_TLV_PARSER_DISPLAY_TRANSACTION_DIALOG.code);
				}

				// Unknown confirmation codes fall back to SPLIT_CONFIRMATION.
				if (confirmableType == ConfirmationType.FULL_CONFIRMATION.getCode()) {
					confirmationType = AstConfirmationType.CONFIRMATION_REQUIRED;
				} else if (confirmableType == ConfirmationType.NO_CONFIRMATION.getCode()) {
					confirmationType = AstConfirmationType.NO_CONFIRMATION;
				} else if (confirmableType == ConfirmationType.HARDWARE_CONFIRMATION.getCode()) {
					confirmationType = AstConfirmationType.HARDWARE_CONFIRMATION;
				} else {
					confirmationType = AstConfirmationType.SPLIT_CONFIRMATION;
				}

				// The timeout goes to the app only when the dialog starts from idle.
				if (state != ClientState.AWAITING_TRANSACTION_ACKNOWLEDGE_OR_DIALOG
						&& state != ClientState.VERIFYING_PIN) {
					sendTimeout(timeout);
				}

				// Hardware confirmation happens on the token, so the app is paused and the device
				// is polled; createCryptoContext then moves on to AWAITING_CONFIRMED_TRANSACTION.
				if (confirmationType == AstConfirmationType.HARDWARE_CONFIRMATION) {
					sendToChannel(new PauseCommand());
					sendPoll();
					state = ClientState.POLL_TRANSACTION;

				} else {
					final AstConfirmationType confirmationType1 = confirmationType;
					sendToChannel(new ConfirmationEvent(displayMessage, confirmationType1));
					state = ClientState.REQUESTING_TRANSACTION_DIALOG;
				}
			} else {
				throw new CommException(ErrorSource.CLIENT_MODEL,
						ClientErrorCode.ERROR_UNEXPECTED_COMMAND_STATUS_DISPLAY_TRANSACTION_DIALOG.code);
			}
		}
			break;

		// ALERT and RESET are handled the same way, by handleAlert.
		case ALERT: {
			handleAlert(packet);
		}
			break;
		case RESET: {
			handleAlert(packet);
		}
			break;
		case TRANSACTION_ACKNOWLEDGEMENT: {
			requireStates(ClientState.directionStates, ClientState.AWAITING_TRANSACTION_ACKNOWLEDGE_OR_DIALOG,
					ClientState.CLIENT_IDLE, ClientState.AWAITING_CONFIRMED_TRANSACTION);
			if (packet.getStatus() != CommandStatus.OK) {
				throw new CommException(ErrorSource.CLIENT_MODEL,
						ClientErrorCode.ERROR_UNEXPECTED_COMMAND_STATUS_TRANSACTION_ACKNOWLEDGEMENT.code);
			}

			if (state.isDirectionState()) {
				sendCancelDialog();
				state = ClientState.CLIENT_IDLE;
			}

			// The acknowledgement is echoed to the server without a MAC before the app is told.
			final Packet encoded = buildRequest(MessageType.TRANSACTION_ACKNOWLEDGEMENT);
			encoded.setDirection(Direction.RESPONSE);
			encoded.setSource(Endpoint.CLIENT);
			encoded.setDestination(Endpoint.SSMS);
			dispatchMessage(encoded);

			// A confirmed transaction resumes the app for hardware confirmation, or otherwise
			// reports the stored user outcome; both confirmation fields are then cleared.
			if (state == ClientState.AWAITING_CONFIRMED_TRANSACTION) {
				if (confirmationType == AstConfirmationType.HARDWARE_CONFIRMATION) {
					sendToChannel(new ResumeCommand());
				} else {
					final AstStatus confirmationStatus1 = confirmationStatus;
					sendToChannel(new StatusEvent(confirmationStatus1));
				}
				confirmationType = null;
				confirmationStatus = null;
			}
			if (state == ClientState.AWAITING_TRANSACTION_ACKNOWLEDGE_OR_DIALOG
					|| state == ClientState.AWAITING_CONFIRMED_TRANSACTION) {
				sendToChannel(new ResetEvent());
			}
			state = ClientState.CLIENT_IDLE;
		}
			break;

		case PIN_DIALOG: {
			requireStates(ClientState.directionStates, ClientState.CLIENT_IDLE, ClientState.VERIFYING_PIN);

			if (packet.getStatus() == CommandStatus.OK) {
				if (state.isDirectionState()) {
					sendCancelDialog();
					state = ClientState.CLIENT_IDLE;
				}

				int timeout;
				int reason;
				try {
					final Iterator<Tlv> params = packet.getParameters().iterator();
					retryCounter = TlvCodec.getInteger(TlvTag.RETRY_COUNTER, params);
					timeout = TlvCodec.getInteger(TlvTag.TIMEOUT_VALUE, params);
					reason = TlvCodec.getInteger(TlvTag.PIN_DIALOG_REASON, params);

				} catch (CodecException ex) {
					throw new CommException(ErrorSource.CLIENT_MODEL, ClientErrorCode.ERROR_TLV_PARSER_PIN_DIALOG.code);
				}

				// From idle, reason 0x01 opens a transaction PIN dialog with its timeout and 0x02
				// reports INVALID_PIN; any other reason sends nothing, but the state still becomes
				// REQUESTING_PIN. From VERIFYING_PIN, a new PIN dialog means the last PIN was
				// wrong.
				if (state == ClientState.CLIENT_IDLE) {
					switch (reason) {
					case 0x01:
						AstPinReason reason1 = AstPinReason.TRANSACTION;
						sendTimeout(timeout);
						sendToChannel(new PinReasonCommand(config.getDeviceType(), reason1));
						break;
					case 0x02:
						reason1 = AstPinReason.PREVIOUS_PIN_WRONG;
						sendStatusWithRetries(AstStatus.INVALID_PIN, retryCounter);
						break;
					}
				} else if (state == ClientState.VERIFYING_PIN) {
					sendStatusWithRetries(AstStatus.INVALID_PIN, retryCounter);
				}
				state = ClientState.REQUESTING_PIN;
			} else {
				throw new CommException(ErrorSource.CLIENT_MODEL,
						ClientErrorCode.ERROR_UNEXPECTED_COMMAND_STATUS_PIN_DIALOG.code);
			}
		}
			break;
		case DISPLAY_MESSAGE_DIALOG: {
			// Accepted with any status; a pending give-direction dialog is cancelled first.
			requireStates(ClientState.directionStates, ClientState.CLIENT_IDLE);
			// ANY STATUS is OK :)
			if (state.isDirectionState()) {
				sendCancelDialog();
			}

			String displayMessage;
			int msgType;

			try {
				final Iterator<Tlv> params = packet.getParameters().iterator();
				displayMessage = TlvCodec.getString(TlvTag.DISPLAY_MESSAGE, params);
				msgType = TlvCodec.getInteger(TlvTag.MESSAGE_TYPE, params);
			} catch (CodecException ex) {
				throw new CommException(ErrorSource.CLIENT_MODEL,
						ClientErrorCode.ERROR_TLV_PARSER_DISPLAY_MESSAGE_DIALOG.code);
			}

			AstMessageType astMessageType;
			// Unknown message kinds raise ERROR_TLV_PARSER_DISPLAY_MESSAGE_DIALOG_UNKNOWN_TYPE
			// before any state change.
			MessageKind kind = MessageKind.fromCode(msgType);

			if (kind == MessageKind.DISPLAYED_ON_HARDWARE) {
				astMessageType = AstMessageType.DISPLAYED_ON_HARDWARE;
			} else if (kind == MessageKind.ERROR) {
				astMessageType = AstMessageType.ERROR;
			} else if (kind == MessageKind.INFORMATION) {
				astMessageType = AstMessageType.INFO;
			} else if (kind == MessageKind.WARNING) {
				astMessageType = AstMessageType.WARNING;
			} else
				throw new CommException(ErrorSource.CLIENT_MODEL,
						ClientErrorCode.ERROR_TLV_PARSER_DISPLAY_MESSAGE_DIALOG_UNKNOWN_TYPE.code);

			// A message shown on the token is polled until DISPLAY_MESSAGE_ACKNOWLEDGEMENT
			// arrives. Other kinds are shown by the app and answered to the device at once.
			if (kind == MessageKind.DISPLAYED_ON_HARDWARE) {
				state = ClientState.POLL_DISPLAY_MESSAGE;
				sendToChannel(new ClearCommand());
				sendPoll();
			} else {
				state = ClientState.CLIENT_IDLE;
				sendToChannel(new MessageCommand(displayMessage, astMessageType));

				final Packet encoded = buildRequestWithMac(MessageType.DISPLAY_MESSAGE_DIALOG, messageAuthMode());
				encoded.setDirection(Direction.RESPONSE);
				encoded.setSource(Endpoint.CLIENT);
				encoded.setDestination(Endpoint.DEVICE);
				sendEncoded(transport, encoded);
			}
		}
			break;
		case ACTIVATIONCODE_DIALOG: {
			// during START_DEVICE_HELLO and activation
			requireStates(ClientState.SESSION_CONNECTING, ClientState.HARDWARE_ACTIVATION_PENDING);
			if (packet.getStatus() != CommandStatus.OK) {
				throw new CommException(ErrorSource.CLIENT_MODEL,
						ClientErrorCode.ERROR_UNEXPECTED_COMMAND_STATUS_ACTIVATIONCODE_DIALOG.code);
			}

			int actDialogReason;
			try {
				final Iterator<Tlv> params = packet.getParameters().iterator();
				actDialogReason = TlvCodec.getInteger(TlvTag.ACTIVATION_DIALOG_REASON, params);
			} catch (CodecException ex) {
				throw new CommException(ErrorSource.CLIENT_MODEL,
						ClientErrorCode.ERROR_TLV_PARSER_PIN_DIALOG.code);
			}

			// The reason and the state must match. OK and REGISTER_APP are valid only at login
			// start and lead to HARDWARE_BEGIN_ACTIVATION, where activate is called; each also
			// queues a null display text. Wrong credentials and a mismatched user are valid only
			// after activate and lead to HARDWARE_ACTIVATION_FAILED. Any other pairing raises an
			// error.
			if (actDialogReason == AuthResult.OK.getCode()
					&& state == ClientState.SESSION_CONNECTING) {
				sendDisplayMessage((String) null);
				sendLoginOtp(AstStatus.ACTIVATE_CERTIFICATE, new byte[6], new String(""));
				sendDone();
				state = ClientState.HARDWARE_BEGIN_ACTIVATION;
			} else if (actDialogReason == AuthResult.REGISTER_APP.getCode()
					&& state == ClientState.SESSION_CONNECTING) {
				sendDisplayMessage((String) null);
				sendLoginOtp(AstStatus.REGISTER_APP, new byte[6], new String(""));
				sendDone();
				state = ClientState.HARDWARE_BEGIN_ACTIVATION;
			} else if (actDialogReason == AuthResult.PREVIOUS_CREDENTIALS_WRONG.getCode()
					&& state == ClientState.HARDWARE_ACTIVATION_PENDING) {
				sendStatus(AstStatus.WRONG_CREDENTIALS);
				sendDone();
				state = ClientState.HARDWARE_ACTIVATION_FAILED;
			} else if (actDialogReason == AuthResult.MISMATCHED_USER.getCode()
					&& state == ClientState.HARDWARE_ACTIVATION_PENDING) {
				sendStatus(AstStatus.MISMATCHED_USER);
				sendDone();
				state = ClientState.HARDWARE_ACTIVATION_FAILED;
			} else {
				throw new CommException(ErrorSource.CLIENT_MODEL,
						ClientErrorCode.ERROR_UNEXPECTED_ACTIVATIONCODE_DIALOG_REASON.code);
			}
		}
			break;
		case DISPLAY_MESSAGE_ACKNOWLEDGEMENT: {
			// Ends the hardware message poll: the app is told, the device gets the acknowledgement
			// back, and the session is idle.
			requireStates(ClientState.POLL_DISPLAY_MESSAGE);
			state = ClientState.CLIENT_IDLE;
			sendToChannel(new FinishCommand());

			final Packet encoded = buildRequestWithMac(MessageType.DISPLAY_MESSAGE_ACKNOWLEDGEMENT, messageAuthMode());
			encoded.setDirection(Direction.RESPONSE);
			encoded.setSource(Endpoint.CLIENT);
			encoded.setDestination(Endpoint.DEVICE);
			sendEncoded(transport, encoded);
		}
			break;
		case POLL: {
			// While the server disconnect is under way, the poll reply is dropped, which ends the
			// poll loop. Otherwise the handler thread sleeps 1000 ms and polls again, even if the
			// sleep was interrupted.
			requireStates(new ClientState[] { ClientState.POLL_TRANSACTION, ClientState.POLL_DISPLAY_MESSAGE,
					ClientState.DISCONNECT_SSMS, ClientState.SHUTTING_DOWN });
			if (state == ClientState.DISCONNECT_SSMS)
				break;
			final int pollSleepTime = 1000;// msec
			try {
				Thread.sleep(pollSleepTime);
			} catch (InterruptedException e) {
				Logger.LOG.beginThreadBlock(logTag).appendCode(137).newLine();
			}
			sendPoll();
		}

			break;
		case GIVE_DIRECTION: {
			if (packet.getStatus() != CommandStatus.OK) {
				throw new CommException(ErrorSource.CLIENT_MODEL,
						ClientErrorCode.ERROR_UNEXPECTED_COMMAND_STATUS_GIVE_DIRECTION.code);
			}

			// Inside a give-direction state, this reply is one half of the handshake with
			// confirmDirection. Outside one, the server is told the client is idle unless a
			// disconnect is under way.
			if (state.isDirectionState()) {
				if (directionPending) {
					processDirection();
				} else
					directionReady = true;
			} else {
				if (!state.isDisconnecting())
					sendClientIdle();
			}
		}
			break;

		case DISCONNECT: {
			// A disconnect started by the server only marks the session down and returns; no reply
			// is sent.
			if (packet.getSource() == Endpoint.SSMS) {
				if (packet.getDirection() == Direction.REQUEST) {
					onConnectionState(AstConnectionState.DISCONNECTED);
					return;
				}

				// After activation or registration, the server disconnect completes the flow: the
				// crypto context is released and the app returns to the login wait with the
				// matching status. Any other server disconnect also tears down the device, or ends
				// the session if the device is already gone.
				switch (state) {
				case DISCONNECT_SSMS_ACTIVATION: {
					state = ClientState.HARDWARE_AWAIT_DO_LOGIN;
					cryptoContext.release();
					sendToChannel(new StatusCommand(AstStatus.OK));
					sendToChannel(new HeaderListCommand());
					break;
				}
				case DISCONNECT_SSMS_REGISTRATION:
					state = ClientState.HARDWARE_AWAIT_DO_LOGIN;
					cryptoContext.release();
					sendToChannel(new StatusCommand(AstStatus.APP_REGISTERED));
					sendToChannel(new HeaderListCommand());
					break;
				default:
					// unexpected disconnect from ssms. restart disconnect
					// behavior
					onConnectionState(AstConnectionState.DISCONNECTED);
					if (deviceState == ConnectionState.CONNECTED) {
						state = ClientState.DISCONNECT_DEVICE;
						sendDisconnectDevice();
					} else {
						state = ClientState.FINAL_STATE;
						sendFinalState();
					}
				}
			} else if (packet.getSource() == Endpoint.DEVICE) {
				// The disconnect-state check is skipped while disconnectRequested is set; in
				// either case a device disconnect must be a response.
				if (!disconnectRequested)
					requireStates(ClientState.DISCONNECT_DEVICE, ClientState.DISCONNECT_DEVICE_ACTIVATION,
							ClientState.DISCONNECT_DEVICE_REGISTRATION);
				// only response, no request
				if (packet.getDirection() != Direction.RESPONSE) {
					throw new CommException(ErrorSource.CLIENT_MODEL,
							ClientErrorCode.ERROR_UNEXPECTED_COMMAND_MODE_DISCONNECT.getCode());
				}
				if (disconnectRequested) {
					disconnectRequested = false;
					onDeviceConnection(AstConnectionState.DISCONNECTED);

				} else {

					// After activation or registration, the device disconnect is followed by the
					// server disconnect; otherwise the device is marked disconnected and the
					// session ends.
					switch (state) {
					case DISCONNECT_DEVICE_ACTIVATION: {
						cryptoContext.reset();
						state = ClientState.DISCONNECT_SSMS_ACTIVATION;
						sendDisconnectSsms();
						break;
					}
					case DISCONNECT_DEVICE_REGISTRATION:
						cryptoContext.reset();
						state = ClientState.DISCONNECT_SSMS_REGISTRATION;
						sendDisconnectSsms();
						break;
					default:
						onDeviceConnection(AstConnectionState.DISCONNECTED);
						state = ClientState.FINAL_STATE;
						sendFinalState();
					}
				}

			}
		}
			break;
		case PROXY_DEVICE: {
			// Property requests travel through the device. Its reply embeds the server's answer,
			// which is handed to receive while the state stays SET_GET_PROPERTY.
			requireStates(ClientState.SET_GET_PROPERTY);
			byte[] response;
			if (packet.getStatus() == CommandStatus.OK) {
				try {
					final Iterator<Tlv> params = packet.getParameters().iterator();
					response = TlvCodec.getByteArray(TlvTag.EMBEDDED_RESPONSE, params);
				} catch (CodecException ex) {
					throw new CommException(ErrorSource.CLIENT_MODEL, ClientErrorCode.ERROR_TLV_PARSER_PROXY_DEVICE.code);
				}
				receive(response);

			} else {
				throw new CommException(ErrorSource.CLIENT_MODEL,
						ClientErrorCode.ERROR_UNEXPECTED_COMMAND_STATUS_PROXY_DEVICE.code);
			}
		}
			break;
		case SET_PROPERTY: {
			requireStates(ClientState.SET_GET_PROPERTY);
			if (packet.getStatus() == CommandStatus.OK || packet.getStatus() == CommandStatus.TEXT_TOO_LONG
					|| packet.getStatus() == CommandStatus.INVALID_KEY_LENGTH
					|| packet.getStatus() == CommandStatus.NOT_UNIQUE
					|| packet.getStatus() == CommandStatus.NEGATIVE_STATUS
					|| packet.getStatus() == CommandStatus.PROPERTY_READ_ONLY) {
				// The alert codes stay -1 unless the status is NEGATIVE_STATUS, which carries
				// them.
				int alertErrorCode = -1;
				int alertSubSystem = -1;

				CommandStatus status1 = packet.getStatus();
				if (status1 == CommandStatus.OK) {
					status = AstStatus.OK;
				} else if (status1 == CommandStatus.TEXT_TOO_LONG) {
					status = AstStatus.TEXT_TOO_LONG;
				} else if (status1 == CommandStatus.INVALID_KEY_LENGTH) {
					status = AstStatus.INVALID_KEY_LENGTH;
				} else if (status1 == CommandStatus.NOT_UNIQUE) {
					status = AstStatus.NOT_UNIQUE;
				} else if (status1 == CommandStatus.PROPERTY_READ_ONLY) {
					status = AstStatus.READ_ONLY;
				} else if (status1 == CommandStatus.NEGATIVE_STATUS) {
					status = AstStatus.NEGATIVE;
				}

				if (status1 == CommandStatus.NEGATIVE_STATUS) {
					try {
						final Iterator<Tlv> params = packet.getParameters().iterator();
						alertErrorCode = TlvCodec.getInteger(TlvTag.ALERT_ERROR_CODE, params);
						alertSubSystem = TlvCodec.getInteger(TlvTag.ALERT_SUB_SYSTEM, params);
					} catch (CodecException ex) {
						Logger.LOG.beginThreadBlock(logTag).appendCode(156).appendThrowable(ex).toString();
						throw new CommException(ErrorSource.CLIENT_MODEL,
								ClientErrorCode.ERROR_TLV_PARSER_SET_PROPERTY.code);
					}
				}
				// KS.DeviceName is stored in encoding UTF-8
				if (propertyKey != null && propertyKey.equals("KS.DeviceName") && status == AstStatus.OK) {
					// For KS.DeviceName, the value set must be 3 to 64 bytes long (10 bytes
					// passes, 65 fails). It is then decoded as UTF-8 and queued to the device
					// connection as display text.
					if (propertyValue.length < 3 || propertyValue.length > 64) {
						throw new CommException(ErrorSource.CLIENT_MODEL,
								ClientErrorCode.ERROR_UNEXPECTED_DEVICE_NAME_LENGTH.getCode());
					}
					String deviceNameSet;
					try {
						deviceNameSet = new String(propertyValue, "UTF-8");
					} catch (UnsupportedEncodingException ex) {
						throw new CommException(ErrorSource.CLIENT_MODEL,
								ClientErrorCode.ERROR_UNSUPPORTED_ENCODING_FOR_DEVICE_NAME.getCode());
					}
					sendDisplayMessage(deviceNameSet);
				}

				// The result goes to the app, the server is told the client is idle, and the
				// session returns to CLIENT_IDLE.
				sendToChannel(new StatusIntPairEvent(status, alertSubSystem, alertErrorCode));
				sendClientIdle();
				state = ClientState.CLIENT_IDLE;

			} else {
				throw new CommException(ErrorSource.CLIENT_MODEL,
						ClientErrorCode.ERROR_UNEXPECTED_COMMAND_STATUS_SET_PROPERTY.code);
			}
		}
			break;
		case GET_PROPERTY: {
			requireStates(ClientState.SET_GET_PROPERTY);
			if (packet.getStatus() == CommandStatus.OK || packet.getStatus() == CommandStatus.TEXT_TOO_LONG
					|| packet.getStatus() == CommandStatus.INVALID_KEY_LENGTH
					|| packet.getStatus() == CommandStatus.PROPERTY_NOT_EXISTS) {
				CommandStatus status1 = packet.getStatus();
				AstStatus outStatus = null;

				if (status1 == CommandStatus.OK) {
					outStatus = AstStatus.OK;
				} else if (status1 == CommandStatus.TEXT_TOO_LONG) {
					outStatus = AstStatus.TEXT_TOO_LONG;
				} else if (status1 == CommandStatus.INVALID_KEY_LENGTH) {
					outStatus = AstStatus.INVALID_KEY_LENGTH;
				} else if (status1 == CommandStatus.PROPERTY_NOT_EXISTS) {
					outStatus = AstStatus.PROPERTY_NOT_EXISTS;
				}

				// Answers other than OK return no value, no type and zero flags.
				if (outStatus != AstStatus.OK) {
					sendToChannel(new PropertyCommand(outStatus, null, null, 0));
					state = ClientState.CLIENT_IDLE;
					sendClientIdle();
				} else {
					int propertyType;
					int flags;

					try {
						final Iterator<Tlv> params = packet.getParameters().iterator();
						value = TlvCodec.getByteArray(TlvTag.PROPERTY_VALUE, params);
						propertyType = TlvCodec.getInteger(TlvTag.PROPERTY_TYPE, params);
						flags = TlvCodec.getInteger(TlvTag.PROPERTY_FLAGS, params);
					} catch (CodecException ex) {
						Logger.LOG.beginThreadBlock(logTag).appendCode(155).appendThrowable(ex).newLine();
						throw new CommException(ErrorSource.CLIENT_MODEL,
								ClientErrorCode.ERROR_TLV_PARSER_PROXY_DEVICE.code);
					}

					// Unknown property types are rejected.
					final PropertyTypeValue type = PropertyTypeValue.fromCode(propertyType);
					if (type == null) {
						throw new CommException(ErrorSource.CLIENT_MODEL,
								ClientErrorCode.ERROR_TLV_PARSER_GET_PROPERTY_UNKNOWN_PROPERTY_TYPE.code);
					}
					if (type == PropertyTypeValue.BOOLEAN) {
						astPropertyType = AstPropertyType.BOOLEAN;
					} else if (type == PropertyTypeValue.DATE) {
						astPropertyType = AstPropertyType.DATE;
					} else if (type == PropertyTypeValue.INTEGER) {
						astPropertyType = AstPropertyType.INTEGER;
					} else if (type == PropertyTypeValue.OCTETSTRING) {
						astPropertyType = AstPropertyType.OCTETSTRING;
					} else if (type == PropertyTypeValue.UTF8STRING) {
						astPropertyType = AstPropertyType.UTF8STRING;
					}
					// KS.DeviceName is stored in encoding UTF-8
					if (propertyKey != null && propertyKey.equals("KS.DeviceName")) {
						// The same 3-to-64-byte rule applies to a device name that is read.
						if (value.length < 3 || value.length > 64) {
							throw new CommException(ErrorSource.CLIENT_MODEL,
									ClientErrorCode.ERROR_UNEXPECTED_DEVICE_NAME_LENGTH.getCode());
						}
						String deviceNameGet;
						try {
							deviceNameGet = new String(value, "UTF-8");
						} catch (UnsupportedEncodingException ex) {
							throw new CommException(ErrorSource.CLIENT_MODEL,
									ClientErrorCode.ERROR_UNSUPPORTED_ENCODING_FOR_DEVICE_NAME.getCode());
						}
						sendDisplayMessage(deviceNameGet);
					}
					sendToChannel(new PropertyCommand(outStatus, value, astPropertyType, flags));
					state = ClientState.CLIENT_IDLE;
					sendClientIdle();
				}

			} else {
				throw new CommException(ErrorSource.CLIENT_MODEL,
						ClientErrorCode.ERROR_UNEXPECTED_COMMAND_STATUS_GET_PROPERTY.code);
			}
		}
			break;
		default:
			Logger.LOG.beginThreadBlock(logTag).appendText(ClientErrorCode.ERROR_ASM_MESSAGE_UNSUPPORTED_COMMAND.toString())
					.appendCode(134).appendText(messageType.toString()).newLine();
			throw new CommException(ErrorSource.CLIENT_MODEL,
					ClientErrorCode.ERROR_ASM_MESSAGE_UNSUPPORTED_COMMAND.code);
		}
	}

	@Override
	protected final void validateMac(PacketHeader header) throws CommException {
		// Virtual devices and packets from any source other than the device use the base check, as
		// do DEVICE_RESET and ALERT from the device. Any other device packet must declare MAC mode
		// in its header, or PARSE_ERROR_MISSING_MAC is thrown.
		if (config.getDeviceType() == AstDeviceType.VIRTUALDEVICE || header.getSource() != Endpoint.DEVICE) {
			super.validateMac(header);
		} else if (header.getCommand() == MessageType.DEVICE_RESET.getCode()
				|| header.getCommand() == MessageType.ALERT.getCode()) {
			super.validateMac(header);
		} else if (header.getSecurityMode() != SecurityMode.MAC) {
			Logger.LOG.beginThreadBlock(logTag).appendText(AsmAlerts.PARSE_ERROR_MISSING_MAC.toString())
					.appendCode(135).appendText((header.toString())).newLine();
			throw new CommException(ErrorSource.CLIENT_MODEL, AsmAlerts.PARSE_ERROR_MISSING_MAC.getKey());
		}
	}

	/**
	 * Connect to the detected device.
	 * 
	 * @param deviceId
	 *            id of the device
	 */
	public final void onDeviceDetect(String deviceId) throws CommException {
		// Connecting can start after detection or directly; the device id is handed to the device
		// connection, and onHardwareStatus reports the result.
		requireStates(ClientState.HARDWARE_AWAIT_CONNECT, ClientState.HARDWARE_AWAIT_DETECT_OR_CONNECT);
		state = ClientState.HARDWARE_CONNECTING;
		dispatchEvent(new TextCommand(deviceId));
	}

	/**
	 * Request a property.
	 * 
	 * @param key
	 *            String key to retrieve property
	 * @param owner
	 *            {@link AstPropertyOwner} type of owner property to be retrieved from
	 */
	public final void getProperty(String key, AstPropertyOwner owner) throws CommException {
		// Allowed only after the GET_PROPERTY direction has been given. The request is encoded for
		// the server and wrapped for the device, and the state moves to SET_GET_PROPERTY to await
		// the reply.
		requireStates(ClientState.BEGIN_SET_GET_PROPERTY);

		propertyKey = key;
		PropertyOwnerValue outOwner = null;
		if (owner == AstPropertyOwner.OWNER_DEVICE) {
			outOwner = PropertyOwnerValue.OWNER_DEVICE;
		} else if (owner == AstPropertyOwner.OWNER_GROUP) {
			outOwner = PropertyOwnerValue.OWNER_GROUP;
		} else if (owner == AstPropertyOwner.OWNER_USER) {
			outOwner = PropertyOwnerValue.OWNER_USER;
		}

		Packet getPackage = buildRequest(MessageType.GET_PROPERTY);
		getPackage.setDirection(Direction.REQUEST);
		getPackage.setSource(Endpoint.CLIENT);
		getPackage.setDestination(Endpoint.SSMS);
		getPackage.addParameter(TlvTag.PROPERTY_OWNER, Integer.valueOf(outOwner.getCode()));
		getPackage.addParameter(TlvTag.PROPERTY_KEY, key);

		sendProxyDevice(encodeMessage(getPackage));
		state = ClientState.SET_GET_PROPERTY;
	}

	/**
	 * Send the activation data.
	 * 
	 * @param credential
	 *            User credential provided for activation
	 * @param activationCode
	 *            Activation OTP code
	 */
	public final void activate(String credential, SecureChars activationCode) throws CommException {
		// Allowed the first time or after a failed try; the outcome arrives as
		// ACTIVATIONCODE_DIALOG or START_DEVICE_HELLO while the state is
		// HARDWARE_ACTIVATION_PENDING.
		requireStates(ClientState.HARDWARE_BEGIN_ACTIVATION, ClientState.HARDWARE_ACTIVATION_FAILED);
		state = ClientState.HARDWARE_ACTIVATION_PENDING;

		final Packet otpResponseEvent = buildRequestWithMac(MessageType.ACTIVATIONCODE_DIALOG, messageAuthMode());
		otpResponseEvent.setStatus(CommandStatus.OK);
		otpResponseEvent.setDirection(Direction.RESPONSE);
		otpResponseEvent.setSource(Endpoint.CLIENT);
		otpResponseEvent.setDestination(Endpoint.DEVICE);
		otpResponseEvent.addParameter(TlvTag.USER_ID, credential);
		otpResponseEvent.addParameter(TlvTag.ACTIVATION_CODE, SecureChars.charsOf(activationCode));

		sendEncoded(transport, otpResponseEvent);
		SecureChars.wipe(activationCode);
	}

	/**
	 * Set a specific property.
	 * 
	 * @param key
	 *            String key to identify property
	 * @param value
	 *            Data bytes of the property
	 * @param propertyType
	 *            {@link AstPropertyType} key
	 * @param owner
	 *            {@link AstPropertyOwner} type of owner property to be set or retrieved
	 * @param timeToLive
	 *            Time to live
	 * @param flags
	 *            Property flags
	 */
	public final void setProperty(String key, byte[] value, AstPropertyType propertyType,
			AstPropertyOwner owner, int timeToLive, int flags) throws CommException {
		requireStates(ClientState.BEGIN_SET_GET_PROPERTY);

		// stored and compared when the response arrives
		propertyKey = key;
		// The value is kept so that the SET_PROPERTY reply can display a device name that was set.
		propertyValue = value;

		PropertyOwnerValue outOwner = null;
		if (owner == AstPropertyOwner.OWNER_DEVICE) {
			outOwner = PropertyOwnerValue.OWNER_DEVICE;
		} else if (owner == AstPropertyOwner.OWNER_GROUP) {
			outOwner = PropertyOwnerValue.OWNER_GROUP;
		} else if (owner == AstPropertyOwner.OWNER_USER) {
			outOwner = PropertyOwnerValue.OWNER_USER;
		}

		PropertyTypeValue type = null;
		if (propertyType == AstPropertyType.BOOLEAN) {
			type = PropertyTypeValue.BOOLEAN;
		} else if (propertyType == AstPropertyType.DATE) {
			type = PropertyTypeValue.DATE;
		} else if (propertyType == AstPropertyType.INTEGER) {
			type = PropertyTypeValue.INTEGER;
		} else if (propertyType == AstPropertyType.OCTETSTRING) {
			type = PropertyTypeValue.OCTETSTRING;
		} else if (propertyType == AstPropertyType.UTF8STRING) {
			type = PropertyTypeValue.UTF8STRING;
		}

		final Packet setProperty = buildRequest(MessageType.SET_PROPERTY);
		setProperty.setDirection(Direction.REQUEST);
		setProperty.setSource(Endpoint.CLIENT);
		setProperty.setDestination(Endpoint.SSMS);
		setProperty.addParameter(TlvTag.PROPERTY_TIME_TO_LIVE, timeToLive);
		setProperty.addParameter(TlvTag.PROPERTY_OWNER, outOwner.getCode());
		setProperty.addParameter(TlvTag.PROPERTY_KEY, key);
		// PROPERTY_VALUE is left out for a null value; every other parameter is always present.
		if (value != null) {
			setProperty.addParameter(TlvTag.PROPERTY_VALUE, value);
		}
		setProperty.addParameter(TlvTag.PROPERTY_TYPE, type.getCode());
		setProperty.addParameter(TlvTag.PROPERTY_FLAGS, flags);
		sendProxyDevice(encodeMessage(setProperty));
		state = ClientState.SET_GET_PROPERTY;
	}

	/**
	 * Initialize the session.
	 * 
	 * @param cardholderCertificate
	 *            cardholder certificate to use
	 * @param caForVerification
	 *            CA for verify certificate
	 * @param asmForVerification
	 *            ASM for verify certificate
	 * @param pin
	 *            PIN used for verify
	 * @param clientRisks
	 *            encoded risk object
	 * @param retryCounter
	 *            number of retries
	 * @param key
	 *            pending update, if any
	 */
	public final void initialize(X509Certificate cardholderCertificate, byte[] caForVerification,
			byte[] asmForVerification, SecureChars pin, byte[] clientRisks, int retryCounter,
			UpdateStatusKey key) throws CommException {
		// Allowed only from SESSION_DISCONNECTED, so a session must be closed before it is
		// initialized again.
		requireStates(ClientState.SESSION_DISCONNECTED);

		pendingUpdate = key;
		disconnectRequested = false;
		// sendToModel starts the poll timer only while the session is connected, which it is not
		// yet at this point.
		sendToModel(new ConnectionUrlAction(this.config.getSdkConfig().getUrl()));

		// A virtual device is usable at once: both links are marked connected and capability
		// exchange starts. A hardware token sets up its MAC context and waits for detection or a
		// connect call.
		if (config.getDeviceType() == AstDeviceType.VIRTUALDEVICE) {
			transport = new VirtualDeviceHandler(this.config, sessionHandler, this);
			final PublicKey asmPublicKey = CryptoUtils.decodePublicKey(config.getSdkConfig().getPublicKey());
			dispatchEvent(new VerifyCertificateCommand(cardholderCertificate, caForVerification, asmForVerification,
					asmPublicKey));
			deviceState = ConnectionState.CONNECTED;
			sessionState = ConnectionState.CONNECTED;
			state = ClientState.EXCHANGE_CAPABILITIES;
			sendExchangeCapabilities();
		} else if (config.getDeviceType() == AstDeviceType.MIDENTITY) {
			transport = new BluetoothDeviceConnection(this.config, sessionHandler, this);
			/* Set MAC key */
			try {
				cryptoContext.reset();
				cryptoContext.setMacKey(macKey);
			} catch (InvalidKeyException ex) {
				throw new CommException(ErrorSource.CLIENT_MODEL, ClientErrorCode.ERROR_MAC_SETUP_KEY.code);
			} catch (NoSuchAlgorithmException ex) {
				throw new CommException(ErrorSource.CLIENT_MODEL, ClientErrorCode.ERROR_MAC_SETUP_KEY.code);
			} catch (NoSuchProviderException ex) {
				throw new CommException(ErrorSource.CLIENT_MODEL, ClientErrorCode.ERROR_MAC_SETUP_KEY.code);
			}
			dispatchEvent(new VerifyCertificateCommand(null, caForVerification, asmForVerification, null));
			state = ClientState.HARDWARE_AWAIT_DETECT_OR_CONNECT;
		} else {
			throw new CommException(ErrorSource.CLIENT_MODEL, ClientErrorCode.ERROR_UNEXPECTED_DEVICE_TYPE.code);
		}
		// keepAlive exists only from here on, so direction requests need a finished initialize.
		this.pin = pin;
		this.clientRisks = clientRisks;
		this.retryCounter = retryCounter;
		this.keepAlive = new BidRequesterProtocol(config, this);
	}

	/**
	 * Send device information, then check the PIN.
	 * 
	 * @param dict
	 *            map with key-values
	 */
	public final void sendDeviceInformation(HashMap<AstInformationKey, byte[]> dict) throws CommException {
		requireStates(ClientState.HARDWARE_GET_DEVICE_INFORMATION);

		// Each entry goes to the app; HashMap iteration order is unspecified, so the order of
		// these commands is not fixed.
		for (AstInformationKey key : dict.keySet()) {
			sendToChannel(new InformationCommand(AstContextType.MIDENTITY_AIR_PLUS, key, dict.get(key)));
		}

		// The PIN state is checked next, and the CHECK_PIN reply decides the following step.
		state = ClientState.HARDWARE_CHECK_PIN;
		Packet packet = buildRequestWithMac(MessageType.CHECK_PIN, messageAuthMode());
		packet.setDirection(Direction.REQUEST);
		packet.setSource(Endpoint.CLIENT);
		packet.setDestination(Endpoint.DEVICE);
		sendEncoded(transport, packet);
	}

	/**
	 * Search for devices has ended.
	 * 
	 * @param list
	 *            detected devices
	 */
	public final void onDetected(List<String> list) throws CommException {
		// The detected list goes to the app, and connecting is the next step.
		requireStates(ClientState.HARDWARE_DETECTING);
		state = ClientState.HARDWARE_AWAIT_CONNECT;
		sendToChannel(new StatusListCommand(AstStatus.OK, list));
	}

	public final void setHandleAlerts(boolean set) {
		this.handleAlerts = set;
	}

	/**
	 * State of the connection to the device is changed
	 * 
	 * @param state
	 *            connection state
	 */
	public final void onDeviceConnection(AstConnectionState state) {
		// Anything other than CONNECTED counts as disconnected.
		if (state == AstConnectionState.CONNECTED) {
			deviceState = ConnectionState.CONNECTED;
		} else {
			deviceState = ConnectionState.DISCONNECTED;
		}
		sendToChannel(new ConnectionStateCommand(state));
	}

	@Override
	protected final void sendToModel(Task command) throws CommException {
		// Every message to the model restarts the poll timer while the session is connected.
		super.sendToModel(command);
		if (sessionState == ConnectionState.CONNECTED)
			startPollTimer();
	}

	/**
	 * Unblock PIN by providing PUK.
	 * 
	 * @param puk
	 *            The PUK.
	 * @param newPin
	 *            The new PIN to set.
	 */
	public final void unblockPin(SecureChars puk, SecureChars newPin) throws CommException {
		// From HARDWARE_UNBLOCK_BEGIN, the unblock continues the setup; from
		// HARDWARE_AWAIT_DO_LOGIN, it returns to the login wait. The CHANGE_PIN reply finishes
		// both.
		requireStates(ClientState.HARDWARE_UNBLOCK_BEGIN, ClientState.HARDWARE_AWAIT_DO_LOGIN);
		if (state == ClientState.HARDWARE_UNBLOCK_BEGIN) {
			state = ClientState.HARDWARE_UNBLOCK_PERFORM;
		} else {
			state = ClientState.HARDWARE_UNBLOCK_PERFORM_IN_LOGIN;
		}
		sendChangePin(null, puk, newPin);
		SecureChars.wipe(puk);
		SecureChars.wipe(newPin);
	}

	@Override
	protected final ErrorSource errorSource() {
		return ErrorSource.CLIENT_MODEL;
	}

	@Override
	public final void close() {
		// The handlers are closed first, and a device disconnect is reported only if the device
		// was connected. All fields are then cleared and the timers stopped, and the state returns
		// to SESSION_DISCONNECTED so that initialize is accepted again; resetProtocol runs last.
		if (sessionHandler != null)
			sessionHandler.close();

		if (transport != null) {
			transport.close();
			if (deviceState == ConnectionState.CONNECTED) {
				onDeviceConnection(AstConnectionState.DISCONNECTED);
			}
		}

		if (keepAlive != null)
			keepAlive.close();

		SecureChars.wipe(pin);

		clientRisks = null;

		sessionHandler = null;
		transport = null;
		keepAlive = null;

		directionPending = false;
		directionReady = false;
		propertyKey = null;
		propertyValue = null;
		pendingUpdate = null;

		disconnectRequested = false;

		stopPollTimer();
		stopIdleTimer();
		sessionState = ConnectionState.DISCONNECTED;
		deviceState = ConnectionState.DISCONNECTED;
		loginState = ConnectionState.DISCONNECTED;
		state = ClientState.SESSION_DISCONNECTED;

		resetProtocol();
	}

	/**
	 * Ends the protocol: counters back to 0, the session key dropped, and the worker stopped.
	 */
	private void resetProtocol() {
		cryptoContext.reset();
		cryptoContext.release();
		shutdown();
	}

	/**
	 * Hardware confirmation has been given; wait for the acknowledgement.
	 */
	public final void createCryptoContext() throws CommException {
		// Valid only during a hardware-confirmed transaction poll. The state moves on so that the
		// following TRANSACTION_ACKNOWLEDGEMENT resumes the app.
		requireStates(ClientState.POLL_TRANSACTION);

		state = ClientState.AWAITING_CONFIRMED_TRANSACTION;
	}

	@Override
	protected final Endpoint getDestination() {
		return Endpoint.CLIENT;
	}

	/**
	 * Request a PIN change.
	 */
	public final void requestPinChange() {
		// Outside idle, the request only cancels the app's dialog; from idle, it becomes a
		// give-direction that waits for the handshake.
		if (state != ClientState.CLIENT_IDLE)
			sendCancelDialog();
		else
			transitionTo(ClientState.GIVE_DIRECTION_CHANGE_PIN);
	}

	public final void confirmDirection() throws CommException {
		// The app's half of the handshake. If the server's GIVE_DIRECTION has already arrived, the
		// direction runs now; otherwise it runs when that reply comes. Outside a give-direction
		// state, the flags are just cleared.
		if (state.isDirectionState()) {
			if (directionReady)
				processDirection();
			else
				directionPending = true;
		} else {
			directionReady = false;
			directionPending = false;
		}
	}

	public final void requestGetProperty() {
		// Same pattern as requestPinChange, for reading a property.
		if (state != ClientState.CLIENT_IDLE) {
			sendCancelDialog();
		} else {
			transitionTo(ClientState.GIVE_DIRECTION_GET_PROPERTY);
		}
	}

	public final void requestSetProperty() {
		// Same pattern as requestPinChange, for writing a property.
		if (state != ClientState.CLIENT_IDLE) {
			sendCancelDialog();
		} else {
			transitionTo(ClientState.GIVE_DIRECTION_SET_PROPERTY);
		}
	}

	/**
	 * Start searching for token devices.
	 */
	public final void startDetection() throws CommException {
		requireStates(ClientState.HARDWARE_AWAIT_DETECT_OR_CONNECT, ClientState.HARDWARE_AWAIT_CONNECT);
		state = ClientState.HARDWARE_DETECTING;
		dispatchEvent(new NoArgCommand());
	}

	/**
	 * Client requests to disconnect.
	 */
	public final void disconnect() throws CommException {
		// The server link is marked down without sending DISCONNECT to the server. The device is
		// then disconnected if it is connected; otherwise the session ends.
		onConnectionState(AstConnectionState.DISCONNECTED);
		if (deviceState == ConnectionState.CONNECTED) {
			state = ClientState.DISCONNECT_DEVICE;
			sendDisconnectDevice();
		} else {
			state = ClientState.FINAL_STATE;
			sendFinalState();
		}

	}
}
