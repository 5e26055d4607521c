/*
 * Runs the client side of a session that binds an app instance to a user (activation), logs in
 * with that binding (startup) or renews it (reactivation), using TLV-parameter packets sent to and
 * received from a server endpoint. Each flow starts with a public start call that stores the
 * credentials. Login and activation first ask the model for risk data, and setRisks then sends a
 * capabilities request. Reactivation sends the capabilities request at once. When a valid
 * capabilities reply arrives, the session sends the request for the current flow, and
 * handleMessage maps each reply status to an AstStatus. It then stores or reloads binding data
 * through UserDataStore and reports results to the channel as command objects. The shared fields
 * state and connectionState decide which calls and replies are accepted. createCryptoContext must
 * run first, because it builds the checksum and UDID hash and sets the first waiting state.
 */
package unnamed;

import android.provider.Settings;

import com.selrira.midapp.ast.api.enums.AstConnectionState;
import com.selrira.midapp.ast.api.enums.AstContextType;
import com.selrira.midapp.ast.api.enums.AstInformationKey;
import com.selrira.midapp.ast.api.enums.AstStatus;
import com.selrira.midapp.ast.sdk.comm.AppContext;
import com.selrira.midapp.ast.sdk.comm.CommException;
import com.selrira.midapp.ast.sdk.comm.Component;
import com.selrira.midapp.ast.sdk.comm.Listener;
import com.selrira.midapp.ast.sdk.comm.RefKey;
import com.selrira.midapp.ast.sdk.comm.Request;
import com.selrira.midapp.ast.sdk.comm.SdkConfig;

import java.io.IOException;
import java.security.KeyPair;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Iterator;


/**
 * The base class supplies buildRequest, dispatchMessage, sendToChannel, sendToModel, config,
 * logTag, sessionHandler and shutdown, which this class uses to build and route its messages.
 */
public final class AppSdkSession extends AbstractSessionProtocol {
    /**
     * Computed once in createCryptoContext and sent unchanged as HASH_UDID in every startup,
     * binding and reactivation request; reset does not clear it, so later flows reuse it.
     */
    private byte[] udidHash = null;
    /**
     * Raw certificate bytes. They are either read from storage for the current user or taken from
     * a successful binding reply just before being stored.
     */
    private byte[] certificateBytes = null;
    /**
     * Parsed from certificateBytes. Its serial number and issuer name identify the client in
     * startup and reactivation requests, so it must be loaded before those requests are built.
     */
    private X509Certificate bindingCertificate = null;
    /**
     * Key data read from storage for the user. It is passed to the channel inside a successful
     * login result.
     */
    private byte[] appBindingData = null;
    /**
     * Held from a start call until the request carrying its hash has been handled, then wiped.
     */
    private SecureChars pin = null;
    /**
     * Holds 32 random bytes filled in createCryptoContext and sent as CLIENT_CHECKSUM. reset
     * leaves it alone, so every flow in one session sends the same value.
     */
    private byte[] clientChecksum;
    /**
     * Set by setRisks and sent as CLIENT_RISKS. Reactivation never requests risks, so on that path
     * this keeps whatever an earlier flow left, or null after reset.
     */
    private byte[] clientRisks = null;
    /**
     * Created in startActivation. On a successful binding it is stored with the returned
     * certificate and device key, then cleared.
     */
    private KeyPair keyPair;
    /**
     * Becomes CONNECTED only after a capabilities reply passes all checks. It returns to
     * DISCONNECTED on a login result, an alert, a disconnect message or a native-side error while
     * connected.
     */
    private AppSdkSession.ConnectionState connectionState;
    private String userId = null;
    /**
     * Sent in binding and reactivation requests; wiped together with pin whenever pin is wiped.
     */
    private SecureChars activationCode = null;
    /**
     * Certificate request built from keyPair in startActivation and sent as the CERTIFICATE
     * parameter of the binding request.
     */
    private byte[] certificateRequest = null;
    /**
     * Drives the whole protocol: each public method and each reply type checks it first and throws
     * CommException when a call or message arrives out of order.
     */
    private SessionState state = SessionState.UNINITIALIZED;

    /**
     * The first argument goes first into the command. onError passes the exception's code and
     * subCode, while an ALERT passes the subsystem and then the error code.
     */
    private void notifyError(int subSystem, int errorCode) {
        this.sendToChannel(new IntPairCommand(subSystem, errorCode));
    }

    private void notifyStatus(AstStatus status) {
        this.sendToChannel(new StatusResetCommand(status));
    }

    /**
     * Sets the connection to DISCONNECTED before reporting. After that, handleNativeMessage takes
     * its not-connected path and ends the session without sending a DISCONNECT request.
     */
    private void notifyLoginResult(AstStatus status, int retryCounter, byte[] deviceKey, byte[] bindingData, X509Certificate certificate, byte[] risks, SecureChars loginPin, UpdateStatusKey update) {
        this.connectionState = AppSdkSession.ConnectionState.DISCONNECTED;
        this.sendToChannel(new TransmitCommand(status, retryCounter, deviceKey, bindingData, certificate, risks, loginPin, update));
    }

    /**
     * Used for login outcomes that need a retry counter and delay. The second slot of the command
     * is always passed as null here.
     */
    private void notifyRetryStatus(AstStatus status, String user, int retryCounter, int retryDelay) {
        this.sendToChannel(new FullStatusCommand(status, null, user, retryCounter, retryDelay));
    }

    private void notifyUpdate(UpdateStatusKey update) {
        this.sendToChannel(new PayloadEvent(update));
    }

    /**
     * Encodes the name with the platform default charset.
     */
    private void sendDeviceName(String deviceName) {
        this.sendToChannel(new InformationCommand(AstContextType.VIRTUAL_DEVICE, AstInformationKey.LOCAL_KS_DEVICE_NAME, deviceName.getBytes()));
    }

    /**
     * Any failure of the hash becomes a CommException with the pin-hashing code, so a request
     * being built is abandoned before it is dispatched.
     */
    private static byte[] hashPin(SecureChars pinChars) throws CommException {
        try {
            return CryptoUtils.hashPin(pinChars);
        } catch (Exception e) {
            throw new CommException(ErrorSource.APP_SDK_MODEL, AppSdkErrorCode.ERROR_CRYPTO_PIN_HASHING_FAILED.getCode());
        }
    }

    private void notifyBindingStatus(AstStatus status) {
        this.sendToChannel(new StatusCommand(status));
    }

    /**
     * Reads the stored certificate, parses it and then reads the stored key, all for the given
     * user. A parse failure is logged and reported with a different code from a read failure. In
     * both cases appBindingData is not updated, and nothing is sent to the channel.
     */
    private void loadBindingCertificate(String user) throws CommException {
        try {
            this.certificateBytes = UserDataStore.getInstance().readCertificate(user);
            this.bindingCertificate = CryptoUtils.parseCertificate(this.certificateBytes);
            this.appBindingData = UserDataStore.getInstance().readKey(user);
        } catch (CertificateException e) {
            Logger.LOG.appendCode(126).appendThrowable(e).newLine();
            throw new CommException(ErrorSource.APP_SDK_MODEL, AppSdkErrorCode.ERROR_CHECK_APP_BINDING_CERTIFICATE_PARSING.code);
        } catch (IOException e) {
            Logger.LOG.appendCode(127).appendThrowable(e).newLine();
            throw new CommException(ErrorSource.APP_SDK_MODEL, AppSdkErrorCode.ERROR_CHECK_APP_BINDING_CERTIFICATE_READING.code);
        }

        byte[] loadedCertificate = this.certificateBytes;
        // Reached only after the certificate and key were both read; the raw certificate bytes are
        // sent to the channel.
        this.sendToChannel(new ByteArrayCommand(loadedCertificate));
    }

    /**
     * First message of every flow. The server's reply is handled in the EXCHANGE_CAPABILITIES
     * case, which chooses the next request from state.
     */
    private void sendExchangeCapabilities() throws CommException {
        Packet request = this.buildRequest(MessageType.EXCHANGE_CAPABILITIES);
        request.setDirection(Direction.REQUEST);
        request.setSource(Endpoint.APP_SDK);
        request.setDestination(Endpoint.SSMS);
        request.addParameter(TlvTag.CAPABILITIES, ProtocolChecker.astTypeBytes());
        this.dispatchMessage(request);
    }

    private void notifyKeysAvailable() {
        this.sendToChannel(new HeaderListCommand(UserDataStore.getInstance().listUsers()));
    }

    private void notifyAwaitActivation() {
        this.sendToChannel(new ReleaseCommand());
    }

    /**
     * True when the store lists no users. This decides whether the session waits for activation or
     * for login.
     */
    private static boolean hasNoStoredKeys() {
        return UserDataStore.getInstance().listUsers().size() == 0;
    }

    /**
     * Reads the Android secure setting android_id and hashes its bytes. Only a hashing failure is
     * logged and mapped to the UDID-hashing error; the read and the byte conversion sit outside
     * the try.
     */
    private byte[] hashUdid() throws CommException {
        String androidId = Settings.Secure.getString(AppContext.INSTANCE.getContext().getContentResolver(), "android_id");
        byte[] idBytes = androidId.getBytes();

        try {
            return CryptoUtils.hashBytes(idBytes);
        } catch (Exception e) {
            Logger.LOG.beginThreadBlock(this.logTag).appendText("UDID hashing failed").appendThrowable(e).newLine();
            throw new CommException(ErrorSource.APP_SDK_MODEL, AppSdkErrorCode.ERROR_CRYPTO_UDID_HASHING_FAILED.getCode());
        }
    }

    /**
     * Clears per-flow data, wipes the secrets and returns to UNINITIALIZED. keyPair, udidHash,
     * clientChecksum and connectionState are left unchanged.
     */
    private void reset() {
        this.appBindingData = null;
        this.bindingCertificate = null;
        this.certificateBytes = null;
        this.certificateRequest = null;
        this.clientRisks = null;
        this.userId = null;
        SecureChars.wipe(this.pin);
        SecureChars.wipe(this.activationCode);
        this.state = SessionState.UNINITIALIZED;
    }

    public AppSdkSession(SdkConfig config, Listener listener) throws CommException {
        super(config, Component.APP_SDK, null, listener);
    }

    /**
     * The flow continues only when setRisks is called while state is RISKS_IN_LOGIN or
     * RISKS_IN_ACTIVATION.
     */
    private void requestRisks() throws CommException {
        this.sendToModel(new ReadAction());
    }

    public final void notifyConnectionState(AstConnectionState connectionState) {
        this.sendToChannel(new ConnectionCommand(connectionState));
    }

    /**
     * Ends the session from the native side. When connected, an ALERT operation sends an alert
     * packet and anything else sends a DISCONNECT request. When not connected, the session goes
     * straight to FINAL_STATE and posts a NoArgEvent.
     */
    public final void handleNativeMessage(RefKey nativeMessage) throws CommException {
        int errorCode;
        int subSystem;
        if (this.connectionState == AppSdkSession.ConnectionState.CONNECTED) {
            if (nativeMessage.ref == DeviceOperation.ALERT) {
                // State is set before dispatch so that onError only logs errors raised while the
                // alert is in flight.
                this.state = SessionState.AWAIT_ALERT;
                // The refKey's pageIndex carries the error code and pageSize carries the
                // subsystem.
                errorCode = nativeMessage.pageIndex;
                subSystem = nativeMessage.pageSize;
                // Built directly with protocol version 2 instead of through buildRequest.
                Packet alert = new Packet(ProtocolCodec.ProtocolVersion.Version_2, MessageType.ALERT);
                alert.setDirection(Direction.REQUEST);
                alert.setSource(Endpoint.APP_SDK);
                alert.setDestination(Endpoint.SSMS);
                // Parameters are added in the order the ALERT reader in handleMessage consumes
                // them: display message, then error code, then subsystem.
                alert.addParameter(TlvTag.DISPLAY_MESSAGE, null);
                alert.addParameter(TlvTag.ALERT_ERROR_CODE, errorCode);
                alert.addParameter(TlvTag.ALERT_SUB_SYSTEM, subSystem);

                // A failed alert dispatch is only logged. A failed DISCONNECT dispatch in the
                // other branch propagates to the caller.
                try {
                    this.dispatchMessage(alert);
                } catch (CommException e) {
                    Logger.LOG.beginThreadBlock(this.logTag).appendCode(130).newLine();
                }
            } else {
                // AWAIT_DISCONNECT makes onError ignore errors until the DISCONNECT reply moves
                // the state to FINAL_STATE.
                this.state = SessionState.AWAIT_DISCONNECT;
                Packet disconnect = this.buildRequest(MessageType.DISCONNECT);
                disconnect.setDirection(Direction.REQUEST);
                disconnect.setSource(Endpoint.APP_SDK);
                disconnect.setDestination(Endpoint.SSMS);
                this.dispatchMessage(disconnect);
            }
        } else {
            this.state = SessionState.FINAL_STATE;
            this.sendToChannel(new NoArgEvent());
        }

    }

    @Override
    public final void onError(CommException error) {
        // Errors are forwarded to the channel only while a flow is active. During teardown states
        // or before any flow starts they are only logged with the current state's name.
        if (this.state != SessionState.AWAIT_DISCONNECT && this.state != SessionState.AWAIT_ALERT && this.state != SessionState.FINAL_STATE && this.state != SessionState.UNINITIALIZED) {
            this.notifyError(error.code, error.subCode);
        } else {
            Logger.LOG.beginThreadBlock(this.logTag).appendText("Exception ignored because state ").appendText(this.state.name()).newLine();
        }

    }

    @Override
    public final void handle(CommException error, Request request) {
        // Reports the error first. If the failed request belongs to NATIVE_SSMS while connected,
        // it also reports the drop and marks the session disconnected. Because of the CONNECTED
        // check, repeated failures announce the drop only once.
        this.onError(error);
        if (request.component == Component.NATIVE_SSMS && this.connectionState == AppSdkSession.ConnectionState.CONNECTED) {
            this.notifyConnectionState(AstConnectionState.DISCONNECTED);
            this.connectionState = AppSdkSession.ConnectionState.DISCONNECTED;
        }

    }

    /**
     * Accepted only in AWAIT_LOGIN. pin and userId are stored before the certificate loads, so a
     * load failure keeps them while state stays AWAIT_LOGIN and no risks are requested.
     */
    public final void startLogin(SecureChars pin, String userId) throws CommException {
        if (this.state != SessionState.AWAIT_LOGIN) {
            throw new CommException(ErrorSource.APP_SDK_MODEL, AppSdkErrorCode.ERROR_UNEXPECTED_COMMAND_STATE_START_APP_STARTUP.getCode());
        } else {
            this.pin = pin;
            this.userId = userId;
            this.loadBindingCertificate(userId);
            // Sending the device name is optional and controlled by config.
            if (this.config.isUseDeviceName()) {
                this.sendDeviceName(UserDataStore.getDeviceName(ErrorSource.APP_SDK_MODEL, userId));
            }

            // State is set before the request so that setRisks finds RISKS_IN_LOGIN when it is
            // called.
            this.state = SessionState.RISKS_IN_LOGIN;
            this.requestRisks();
        }
    }

    /**
     * Like startLogin but skips the risk step: after loading the binding it goes straight to the
     * capabilities exchange.
     */
    public final void startReactivation(SecureChars pin, String userId, SecureChars activationCode) throws CommException {
        if (this.state != SessionState.AWAIT_LOGIN) {
            throw new CommException(ErrorSource.APP_SDK_MODEL, AppSdkErrorCode.ERROR_UNEXPECTED_COMMAND_STATE_START_APP_REACTIVATION.getCode());
        } else {
            this.activationCode = activationCode;
            this.pin = pin;
            this.userId = userId;
            this.loadBindingCertificate(userId);
            if (this.config.isUseDeviceName()) {
                String deviceName = UserDataStore.getDeviceName(ErrorSource.APP_SDK_MODEL, userId);
                this.sendDeviceName(deviceName);
            }

            this.state = SessionState.EXCHANGE_IN_REACTIVATION;
            this.sendExchangeCapabilities();
        }
    }

    @Override
    public final void handleMessage(Packet message) throws CommException {
        // Dispatches on the message's command code. Each case checks state before it reads any
        // parameters.
        MessageType command = MessageType.fromCode(message.getCommand());
        switch(command) {
            case EXCHANGE_CAPABILITIES: {
                // A capabilities reply is valid only while one of the three flows is waiting for
                // it.
                if (this.state != SessionState.EXCHANGE_IN_ACTIVATION && this.state != SessionState.EXCHANGE_IN_LOGIN && this.state != SessionState.EXCHANGE_IN_REACTIVATION) {
                    throw new CommException(ErrorSource.APP_SDK_MODEL, AppSdkErrorCode.ERROR_UNEXPECTED_COMMAND_STATE_EXCHANGE_CAPABILITIES.getCode());
                }

                if (message.getStatus() != CommandStatus.OK) {
                    throw new CommException(ErrorSource.APP_SDK_MODEL, AppSdkErrorCode.ERROR_UNEXPECTED_COMMAND_STATUS_EXCHANGE_CAPABILITIES.getCode());
                }

                byte[] capabilities;
                try {
                    // The same iterator is passed to each read, so parameters are consumed in
                    // sequence.
                    Iterator<TlvParser.Tlv> parameters = message.getParameters().iterator();
                    capabilities = TlvCodec.getByteArray(TlvTag.CAPABILITIES, parameters);
                } catch (ProtocolCodec.CodecException e) {
                    throw new CommException(ErrorSource.APP_SDK_MODEL, AppSdkErrorCode.ERROR_TLV_PARSER_EXCHANGE_CAPABILITIES.getCode());
                }

                // If the capabilities fail the check, they are logged in hex and the flow stops
                // before any credential-bearing request is sent.
                if (!ProtocolChecker.isAst(capabilities)) {
                    Logger.LOG.beginThreadBlock(this.logTag).appendText(AppSdkErrorCode.ERROR_EXCHANGE_CAPABILITIES_INCONSISTENT_CAPABILITIES.toString()).appendText(CommonUtils.toHex(capabilities)).newLine();
                    throw new CommException(ErrorSource.APP_SDK_MODEL, AppSdkErrorCode.ERROR_EXCHANGE_CAPABILITIES_INCONSISTENT_CAPABILITIES.getCode());
                }

                // Only the first successful exchange announces CONNECTED; later exchanges in the
                // same connection send no second notification.
                if (this.connectionState == AppSdkSession.ConnectionState.DISCONNECTED) {
                    this.notifyConnectionState(AstConnectionState.CONNECTED);
                    this.connectionState = AppSdkSession.ConnectionState.CONNECTED;
                }

                // Login: sends APP_STARTUP identified by the binding certificate's serial number
                // and issuer, together with the pin hash, device data and risks.
                if (this.state == SessionState.EXCHANGE_IN_LOGIN) {
                    // State moves before the request is built, so if pin hashing throws, state is
                    // already AWAIT_APP_STARTUP and no request has gone out.
                    this.state = SessionState.AWAIT_APP_STARTUP;
                    SecureChars loginPin = this.pin;
                    byte[] risks = this.clientRisks;
                    Packet request = this.buildRequest(MessageType.APP_STARTUP);
                    request.setDirection(Direction.REQUEST);
                    request.setSource(Endpoint.APP_SDK);
                    request.setDestination(Endpoint.SSMS);
                    // BigInteger.toByteArray gives minimal two's-complement big-endian bytes; for
                    // example, serial 255 becomes the two bytes 0x00 0xFF.
                    request.addParameter(TlvTag.CERT_SERIAL_NUMBER, this.bindingCertificate.getSerialNumber().toByteArray());
                    request.addParameter(TlvTag.CERT_ISSUER, this.bindingCertificate.getIssuerDN().getName());
                    request.addParameter(TlvTag.HASH_PIN, hashPin(loginPin));
                    request.addParameter(TlvTag.HASH_UDID, this.udidHash);
                    request.addParameter(TlvTag.CLIENT_TYPE, this.config.getDeviceInfo().getCode());
                    request.addParameter(TlvTag.CLIENT_VERSION, this.config.getAppVersion());
                    request.addParameter(TlvTag.CLIENT_CHECKSUM, this.clientChecksum);
                    request.addParameter(TlvTag.CLIENT_OS_VERSION, this.config.getOsVersion());
                    request.addParameter(TlvTag.CLIENT_DEVICE, this.config.getDeviceName());
                    request.addParameter(TlvTag.CLIENT_RISKS, risks);
                    request.addParameter(TlvTag.APP_NAME, this.config.getAppName());
                    this.dispatchMessage(request);
                    this.state = SessionState.AWAIT_APP_STARTUP;
                } else if (this.state == SessionState.EXCHANGE_IN_ACTIVATION) {
                    String user = this.userId;
                    SecureChars activationPin = this.pin;
                    SecureChars code = this.activationCode;
                    byte[] risks = this.clientRisks;
                    Packet request = this.buildRequest(MessageType.APP_BINDING);
                    request.setDirection(Direction.REQUEST);
                    request.setSource(Endpoint.APP_SDK);
                    request.setDestination(Endpoint.SSMS);
                    request.addParameter(TlvTag.USER_ID, user);
                    request.addParameter(TlvTag.ACTIVATION_CODE, SecureChars.charsOf(code));
                    request.addParameter(TlvTag.HASH_PIN, hashPin(activationPin));
                    request.addParameter(TlvTag.CERTIFICATE, this.certificateRequest);
                    request.addParameter(TlvTag.HASH_UDID, this.udidHash);
                    request.addParameter(TlvTag.CLIENT_TYPE, this.config.getDeviceInfo().getCode());
                    request.addParameter(TlvTag.CLIENT_VERSION, this.config.getAppVersion());
                    request.addParameter(TlvTag.CLIENT_CHECKSUM, this.clientChecksum);
                    request.addParameter(TlvTag.CLIENT_OS_VERSION, this.config.getOsVersion());
                    request.addParameter(TlvTag.CLIENT_DEVICE, this.config.getDeviceName());
                    request.addParameter(TlvTag.CLIENT_RISKS, risks);
                    request.addParameter(TlvTag.APP_NAME, this.config.getAppName());
                    this.dispatchMessage(request);
                    this.state = SessionState.AWAIT_APP_BINDING;
                    this.state = SessionState.AWAIT_APP_BINDING;
                    // Binding needs the secrets no more once the request is out, so they are wiped
                    // right after dispatch.
                    SecureChars.wipe(this.pin);
                    SecureChars.wipe(this.activationCode);
                } else {
                    // Reaching this point in any state other than reactivation wipes both secrets
                    // before failing.
                    if (this.state != SessionState.EXCHANGE_IN_REACTIVATION) {
                        SecureChars.wipe(this.pin);
                        SecureChars.wipe(this.activationCode);
                        throw new CommException(ErrorSource.APP_SDK_MODEL, AppSdkErrorCode.ERROR_UNEXPECTED_COMMAND_STATE_EXCHANGE_CAPABILITIES.getCode());
                    }

                    // Reactivation identifies the client by the stored certificate plus a new
                    // activation code. Unlike the other two requests it sends no OS version,
                    // device name or risks.
                    SecureChars code = this.activationCode;
                    SecureChars reactivationPin = this.pin;
                    Packet request = this.buildRequest(MessageType.APP_REACTIVATION);
                    request.setDirection(Direction.REQUEST);
                    request.setSource(Endpoint.APP_SDK);
                    request.setDestination(Endpoint.SSMS);
                    request.addParameter(TlvTag.CERT_SERIAL_NUMBER, this.bindingCertificate.getSerialNumber().toByteArray());
                    request.addParameter(TlvTag.CERT_ISSUER, this.bindingCertificate.getIssuerDN().getName());
                    request.addParameter(TlvTag.ACTIVATION_CODE, SecureChars.charsOf(code));
                    request.addParameter(TlvTag.HASH_PIN, hashPin(reactivationPin));
                    request.addParameter(TlvTag.HASH_UDID, this.udidHash);
                    request.addParameter(TlvTag.CLIENT_TYPE, this.config.getDeviceInfo().getCode());
                    request.addParameter(TlvTag.CLIENT_VERSION, this.config.getAppVersion());
                    request.addParameter(TlvTag.CLIENT_CHECKSUM, this.clientChecksum);
                    request.addParameter(TlvTag.APP_NAME, this.config.getAppName());
                    this.dispatchMessage(request);
                    this.state = SessionState.AWAIT_APP_REACTIVATION;
                    this.state = SessionState.AWAIT_APP_REACTIVATION;
                    SecureChars.wipe(this.pin);
                    SecureChars.wipe(this.activationCode);
                }
                break;
            }
            case APP_BINDING: {
                // Binding replies are accepted only after a binding request has been sent.
                if (this.state != SessionState.AWAIT_APP_BINDING) {
                    throw new CommException(ErrorSource.APP_SDK_MODEL, AppSdkErrorCode.ERROR_UNEXPECTED_COMMAND_STATE_APP_BINDING.getCode());
                }

                AstStatus status;
                // Maps protocol statuses one to one. Any status not listed here, TEMPORARY_LOCKED
                // for example, is rejected with the binding status error.
                switch(message.getStatus()) {
                    case OK:
                        status = AstStatus.OK;
                        break;
                    case UNKNOWN_VERSION:
                        status = AstStatus.UNKNOWN_VERSION;
                        break;
                    case UNKNOWN_CLIENT_TYPE:
                        status = AstStatus.UNKNOWN_CLIENT_TYPE;
                        break;
                    case APP_REGISTERED:
                        status = AstStatus.APP_REGISTERED;
                        break;
                    case WRONG_CREDENTIALS:
                        status = AstStatus.WRONG_CREDENTIALS;
                        break;
                    case INVALID_ACTIVATION_CODE:
                        status = AstStatus.INVALID_ACTIVATION_CODE;
                        break;
                    case ACTIVATION_CODE_EXPIRED:
                        status = AstStatus.ACTIVATION_CODE_EXPIRED;
                        break;
                    case UPDATE_AVAILABLE:
                        status = AstStatus.UPDATE_AVAILABLE;
                        break;
                    case UPDATE_NECESSARY:
                        status = AstStatus.UPDATE_NECESSARY;
                        break;
                    default:
                        throw new CommException(ErrorSource.APP_SDK_MODEL, AppSdkErrorCode.ERROR_UNEXPECTED_COMMAND_STATUS_APP_BINDING.getCode());
                }

                // Success: reads the device key and then the certificate. The user is stored with
                // the key pair and device key, and then reloaded from storage so that
                // bindingCertificate and appBindingData match what was saved.
                if (status == AstStatus.OK) {
                    try {
                        Iterator<TlvParser.Tlv> parameters = message.getParameters().iterator();
                        byte[] deviceKey = TlvCodec.getByteArray(TlvTag.DEVICE_KEY, parameters);
                        this.certificateBytes = TlvCodec.getByteArray(TlvTag.CERTIFICATE, parameters);
                        UserDataStore.getInstance().addUser(this.certificateBytes, this.keyPair, deviceKey);
                        this.loadBindingCertificate(this.userId);
                        this.keyPair = null;
                    } catch (Exception e) {
                        Logger.LOG.beginThreadBlock(this.logTag).appendText(AppSdkErrorCode.ERROR_TLV_PARSER_APP_BINDING.toString()).appendThrowable(e).newLine();
                        throw new CommException(e, ErrorSource.APP_SDK_MODEL, AppSdkErrorCode.ERROR_TLV_PARSER_APP_BINDING.code);
                    }

                    // The channel gets the status first. The session then returns to AWAIT_LOGIN
                    // and publishes the user list so the caller can log in with the new binding.
                    this.notifyBindingStatus(AstStatus.OK);
                    this.state = SessionState.AWAIT_LOGIN;
                    this.notifyKeysAvailable();
                } else if (status == AstStatus.UPDATE_AVAILABLE) {
                    String downloadUrl;
                    int updateType;
                    int expiresInSeconds;
                    String infoUrl;
                    try {
                        Iterator<TlvParser.Tlv> parameters = message.getParameters().iterator();
                        byte[] deviceKey = TlvCodec.getByteArray(TlvTag.DEVICE_KEY, parameters);
                        this.certificateBytes = TlvCodec.getByteArray(TlvTag.CERTIFICATE, parameters);
                        UserDataStore.getInstance().addUser(this.certificateBytes, this.keyPair, deviceKey);
                        this.loadBindingCertificate(this.userId);
                        this.keyPair = null;
                        downloadUrl = TlvCodec.getString(TlvTag.DOWNLOAD_URL, parameters);
                        updateType = TlvCodec.getInteger(TlvTag.UPDATE_TYPE, parameters);
                        expiresInSeconds = TlvCodec.getInteger(TlvTag.EXPIRED_IN_SECONDS, parameters);
                        infoUrl = TlvCodec.getString(TlvTag.INFO_URL, parameters);
                    } catch (Exception e) {
                        Logger.LOG.beginThreadBlock(this.logTag).appendText(AppSdkErrorCode.ERROR_TLV_PARSER_APP_BINDING.toString()).appendThrowable(e).newLine();
                        throw new CommException(e, ErrorSource.APP_SDK_MODEL, AppSdkErrorCode.ERROR_TLV_PARSER_APP_BINDING.code);
                    }

                    this.notifyBindingStatus(AstStatus.UPDATE_AVAILABLE);
                    this.notifyUpdate(new UpdateStatusKey(AstStatus.UPDATE_AVAILABLE, downloadUrl, infoUrl, UpdateFactory.toUpdateType(updateType), expiresInSeconds));
                    this.state = SessionState.AWAIT_LOGIN;
                    this.notifyKeysAvailable();
                } else {
                    // No binding is stored. The update details are reported without an expiry, and
                    // the session ends in FINAL_STATE.
                    if (status == AstStatus.UPDATE_NECESSARY) {
                        String downloadUrl;
                        int updateType;
                        String infoUrl;
                        try {
                            Iterator<TlvParser.Tlv> parameters = message.getParameters().iterator();
                            downloadUrl = TlvCodec.getString(TlvTag.DOWNLOAD_URL, parameters);
                            updateType = TlvCodec.getInteger(TlvTag.UPDATE_TYPE, parameters);
                            infoUrl = TlvCodec.getString(TlvTag.INFO_URL, parameters);
                        } catch (Exception e) {
                            Logger.LOG.beginThreadBlock(this.logTag).appendText(AppSdkErrorCode.ERROR_TLV_PARSER_APP_BINDING.toString()).appendThrowable(e).newLine();
                            throw new CommException(e, ErrorSource.APP_SDK_MODEL, AppSdkErrorCode.ERROR_TLV_PARSER_APP_BINDING.code);
                        }

                        this.notifyBindingStatus(AstStatus.UPDATE_NECESSARY);
                        this.notifyUpdate(new UpdateStatusKey(AstStatus.UPDATE_NECESSARY, downloadUrl, infoUrl, UpdateFactory.toUpdateType(updateType)));
                        this.state = SessionState.FINAL_STATE;
                    } else {
                        if (status == null) {
                            throw new CommException(ErrorSource.APP_SDK_MODEL, AppSdkErrorCode.ERROR_UNEXPECTED_COMMAND_STATUS_APP_BINDING.getCode());
                        }

                        // Other statuses, such as WRONG_CREDENTIALS or INVALID_ACTIVATION_CODE,
                        // are only reported. The session then waits for activation if no users are
                        // stored, or for login if any are.
                        this.notifyBindingStatus(status);
                        if (hasNoStoredKeys()) {
                            this.state = SessionState.AWAIT_ACTIVATION;
                            this.notifyAwaitActivation();
                        } else {
                            this.state = SessionState.AWAIT_LOGIN;
                        }
                    }
                }
                break;
            }
            case APP_STARTUP: {
                // An out-of-order startup reply still wipes both secrets before failing.
                if (this.state != SessionState.AWAIT_APP_STARTUP) {
                    SecureChars.wipe(this.pin);
                    SecureChars.wipe(this.activationCode);
                    throw new CommException(ErrorSource.APP_SDK_MODEL, AppSdkErrorCode.ERROR_UNEXPECTED_COMMAND_STATE_APP_STARTUP.getCode());
                }

                AstStatus status;
                // UNMAPPED_CERTIFICATE is reported as UNKNOWN_CERTIFICATE. Any status not listed
                // is logged with its name, the secrets are wiped, and the call fails.
                switch(message.getStatus()) {
                    case OK:
                        status = AstStatus.OK;
                        break;
                    case UNKNOWN_VERSION:
                        status = AstStatus.UNKNOWN_VERSION;
                        break;
                    case WRONG_CREDENTIALS:
                        status = AstStatus.WRONG_CREDENTIALS;
                        break;
                    case TEMPORARY_LOCKED:
                        status = AstStatus.TEMPORARY_LOCKED;
                        break;
                    case UNMAPPED_CERTIFICATE:
                        status = AstStatus.UNKNOWN_CERTIFICATE;
                        break;
                    case UPDATE_AVAILABLE:
                        status = AstStatus.UPDATE_AVAILABLE;
                        break;
                    case UPDATE_NECESSARY:
                        status = AstStatus.UPDATE_NECESSARY;
                        break;
                    default:
                        Logger.LOG.beginThreadBlock(this.logTag).appendEnum(AppSdkErrorCode.ERROR_UNEXPECTED_COMMAND_STATUS_APP_STARTUP).appendCode(129).appendText(message.getStatus().name()).newLine();
                        SecureChars.wipe(this.pin);
                        SecureChars.wipe(this.activationCode);
                        throw new CommException(ErrorSource.APP_SDK_MODEL, AppSdkErrorCode.ERROR_UNEXPECTED_COMMAND_STATUS_APP_STARTUP.code);
                }

                // UNKNOWN_CERTIFICATE and UNKNOWN_VERSION skip parameter parsing and take the
                // final else branch, which reports them with the user id.
                if (status != AstStatus.UNKNOWN_CERTIFICATE && status != AstStatus.UNKNOWN_VERSION) {
                    // Login succeeded: the device key and retry counter are read and handed to the
                    // channel with the stored binding data, certificate, risks and pin.
                    if (status == AstStatus.OK) {
                        byte[] deviceKey;
                        int retryCounter;
                        try {
                            Iterator<TlvParser.Tlv> parameters = message.getParameters().iterator();
                            deviceKey = TlvCodec.getByteArray(TlvTag.DEVICE_KEY, parameters);
                            retryCounter = TlvCodec.getInteger(TlvTag.RETRY_COUNTER, parameters);
                        } catch (Exception e) {
                            Logger.LOG.beginThreadBlock(this.logTag).appendText(AppSdkErrorCode.ERROR_TLV_PARSER_APP_STARTUP.toString()).appendThrowable(e).newLine();
                            throw new CommException(ErrorSource.APP_SDK_MODEL, AppSdkErrorCode.ERROR_TLV_PARSER_APP_STARTUP.getCode());
                        }

                        AstStatus loginStatus = AstStatus.OK;
                        String user = this.userId;
                        this.notifyLoginResult(loginStatus, retryCounter, deviceKey, this.appBindingData, this.bindingCertificate, this.clientRisks, this.pin, null);
                        // After reset the state is UNINITIALIZED, so none of the start methods
                        // accept a call and onError only logs.
                        this.reset();
                    } else if (status == AstStatus.WRONG_CREDENTIALS) {
                        int retryCounter;
                        try {
                            Iterator<TlvParser.Tlv> parameters = message.getParameters().iterator();
                            retryCounter = TlvCodec.getInteger(TlvTag.RETRY_COUNTER, parameters);
                        } catch (Exception e) {
                            Logger.LOG.beginThreadBlock(this.logTag).appendText(AppSdkErrorCode.ERROR_TLV_PARSER_APP_STARTUP.toString()).appendThrowable(e).newLine();
                            throw new CommException(ErrorSource.APP_SDK_MODEL, AppSdkErrorCode.ERROR_TLV_PARSER_APP_STARTUP.getCode());
                        }

                        this.state = SessionState.AWAIT_LOGIN;
                        this.notifyRetryStatus(status, null, retryCounter, 0);
                    } else if (status == AstStatus.TEMPORARY_LOCKED) {
                        int retryCounter;
                        int retryDelay;
                        try {
                            Iterator<TlvParser.Tlv> parameters = message.getParameters().iterator();
                            retryCounter = TlvCodec.getInteger(TlvTag.RETRY_COUNTER, parameters);
                            retryDelay = TlvCodec.getInteger(TlvTag.RETRY_AGAIN_DELAY, parameters);
                        } catch (Exception e) {
                            Logger.LOG.beginThreadBlock(this.logTag).appendText(AppSdkErrorCode.ERROR_TLV_PARSER_APP_STARTUP.toString()).appendThrowable(e).newLine();
                            throw new CommException(ErrorSource.APP_SDK_MODEL, AppSdkErrorCode.ERROR_TLV_PARSER_APP_STARTUP.getCode());
                        }

                        this.state = SessionState.AWAIT_LOGIN;
                        this.notifyRetryStatus(status, null, retryCounter, retryDelay);
                    } else if (status == AstStatus.UPDATE_AVAILABLE) {
                        byte[] deviceKey;
                        int retryCounter;
                        String downloadUrl;
                        int updateType;
                        int expiresInSeconds;
                        String infoUrl;
                        try {
                            Iterator<TlvParser.Tlv> parameters = message.getParameters().iterator();
                            deviceKey = TlvCodec.getByteArray(TlvTag.DEVICE_KEY, parameters);
                            retryCounter = TlvCodec.getInteger(TlvTag.RETRY_COUNTER, parameters);
                            downloadUrl = TlvCodec.getString(TlvTag.DOWNLOAD_URL, parameters);
                            updateType = TlvCodec.getInteger(TlvTag.UPDATE_TYPE, parameters);
                            expiresInSeconds = TlvCodec.getInteger(TlvTag.EXPIRED_IN_SECONDS, parameters);
                            infoUrl = TlvCodec.getString(TlvTag.INFO_URL, parameters);
                        } catch (Exception e) {
                            Logger.LOG.beginThreadBlock(this.logTag).appendText(AppSdkErrorCode.ERROR_TLV_PARSER_APP_STARTUP.toString()).appendThrowable(e).newLine();
                            throw new CommException(e, ErrorSource.APP_SDK_MODEL, AppSdkErrorCode.ERROR_TLV_PARSER_APP_STARTUP.code);
                        }

                        UpdateStatusKey update = new UpdateStatusKey(AstStatus.UPDATE_AVAILABLE, downloadUrl, infoUrl, UpdateFactory.toUpdateType(updateType), expiresInSeconds);
                        AstStatus loginStatus = AstStatus.OK;
                        String user = this.userId;
                        this.notifyLoginResult(loginStatus, retryCounter, deviceKey, this.appBindingData, this.bindingCertificate, this.clientRisks, this.pin, update);
                        this.reset();
                    } else {
                        // Login is refused until the app is updated. The status is reported with
                        // zero counter and delay, then the update details, and the session ends.
                        if (status == AstStatus.UPDATE_NECESSARY) {
                            String downloadUrl;
                            int updateType;
                            String infoUrl;
                            try {
                                Iterator<TlvParser.Tlv> parameters = message.getParameters().iterator();
                                downloadUrl = TlvCodec.getString(TlvTag.DOWNLOAD_URL, parameters);
                                updateType = TlvCodec.getInteger(TlvTag.UPDATE_TYPE, parameters);
                                infoUrl = TlvCodec.getString(TlvTag.INFO_URL, parameters);
                            } catch (Exception e) {
                                Logger.LOG.beginThreadBlock(this.logTag).appendText(AppSdkErrorCode.ERROR_TLV_PARSER_APP_STARTUP.toString()).appendThrowable(e).newLine();
                                throw new CommException(ErrorSource.APP_SDK_MODEL, AppSdkErrorCode.ERROR_TLV_PARSER_APP_STARTUP.getCode());
                            }

                            this.notifyRetryStatus(AstStatus.UPDATE_NECESSARY, null, 0, 0);
                            this.notifyUpdate(new UpdateStatusKey(AstStatus.UPDATE_NECESSARY, downloadUrl, infoUrl, UpdateFactory.toUpdateType(updateType)));
                            this.state = SessionState.FINAL_STATE;
                        } else {
                            SecureChars.wipe(this.pin);
                            SecureChars.wipe(this.activationCode);
                            throw new CommException(ErrorSource.APP_SDK_MODEL, AppSdkErrorCode.ERROR_UNEXPECTED_COMMAND_STATUS_APP_STARTUP.code);
                        }
                    }
                } else {
                    // The certificate or version was rejected: the status is reported with the
                    // user id and zero counters, and the session returns to AWAIT_LOGIN.
                    this.state = SessionState.AWAIT_LOGIN;
                    this.notifyRetryStatus(status, this.userId, 0, 0);
                }

                // Every non-throwing startup outcome ends here, so the pin and activation code
                // never outlive a reply.
                SecureChars.wipe(this.pin);
                SecureChars.wipe(this.activationCode);
                break;
            }
            case APP_REACTIVATION: {
                // Reactivation replies are accepted only after a reactivation request has been
                // sent.
                if (this.state != SessionState.AWAIT_APP_REACTIVATION) {
                    throw new CommException(ErrorSource.APP_SDK_MODEL, AppSdkErrorCode.ERROR_UNEXPECTED_COMMAND_STATE_APP_REACTIVATION.getCode());
                }

                AstStatus status;
                // The accepted set differs from binding and startup. It includes
                // ACTIVATION_CODE_EXPIRED and UNMAPPED_CERTIFICATE, but any other status is logged
                // and rejected.
                switch(message.getStatus()) {
                    case OK:
                        status = AstStatus.OK;
                        break;
                    case UNKNOWN_VERSION:
                        status = AstStatus.UNKNOWN_VERSION;
                        break;
                    case UNKNOWN_CLIENT_TYPE:
                        status = AstStatus.UNKNOWN_CLIENT_TYPE;
                        break;
                    case UPDATE_AVAILABLE:
                        status = AstStatus.UPDATE_AVAILABLE;
                        break;
                    case UPDATE_NECESSARY:
                        status = AstStatus.UPDATE_NECESSARY;
                        break;
                    case WRONG_CREDENTIALS:
                        status = AstStatus.WRONG_CREDENTIALS;
                        break;
                    case ACTIVATION_CODE_EXPIRED:
                        status = AstStatus.ACTIVATION_CODE_EXPIRED;
                        break;
                    case UNMAPPED_CERTIFICATE:
                        status = AstStatus.UNKNOWN_CERTIFICATE;
                        break;
                    default:
                        Logger.LOG.beginThreadBlock(this.logTag).appendText(AppSdkErrorCode.ERROR_UNEXPECTED_COMMAND_STATUS_APP_REACTIVATION.name()).appendCode(128).appendText(message.getStatus().name()).newLine();
                        throw new CommException(ErrorSource.APP_SDK_MODEL, AppSdkErrorCode.ERROR_UNEXPECTED_COMMAND_STATUS_APP_REACTIVATION.getCode());
                }

                // Reactivation results go out through notifyStatus, not the binding notifier. No
                // binding data is read on this path.
                if (status == AstStatus.UPDATE_AVAILABLE) {
                    String downloadUrl;
                    int updateType;
                    int expiresInSeconds;
                    String infoUrl;
                    try {
                        Iterator<TlvParser.Tlv> parameters = message.getParameters().iterator();
                        downloadUrl = TlvCodec.getString(TlvTag.DOWNLOAD_URL, parameters);
                        updateType = TlvCodec.getInteger(TlvTag.UPDATE_TYPE, parameters);
                        expiresInSeconds = TlvCodec.getInteger(TlvTag.EXPIRED_IN_SECONDS, parameters);
                        infoUrl = TlvCodec.getString(TlvTag.INFO_URL, parameters);
                    } catch (Exception e) {
                        Logger.LOG.beginThreadBlock(this.logTag).appendText(AppSdkErrorCode.ERROR_TLV_PARSER_REACTIVATION.toString()).appendThrowable(e).newLine();
                        throw new CommException(e, ErrorSource.APP_SDK_MODEL, AppSdkErrorCode.ERROR_TLV_PARSER_REACTIVATION.code);
                    }

                    this.notifyStatus(AstStatus.UPDATE_AVAILABLE);
                    this.notifyUpdate(new UpdateStatusKey(AstStatus.UPDATE_AVAILABLE, downloadUrl, infoUrl, UpdateFactory.toUpdateType(updateType), expiresInSeconds));
                    this.state = SessionState.AWAIT_LOGIN;
                    this.notifyKeysAvailable();
                } else {
                    if (status == AstStatus.UPDATE_NECESSARY) {
                        String downloadUrl;
                        int updateType;
                        String infoUrl;
                        try {
                            Iterator<TlvParser.Tlv> parameters = message.getParameters().iterator();
                            downloadUrl = TlvCodec.getString(TlvTag.DOWNLOAD_URL, parameters);
                            updateType = TlvCodec.getInteger(TlvTag.UPDATE_TYPE, parameters);
                            infoUrl = TlvCodec.getString(TlvTag.INFO_URL, parameters);
                        } catch (Exception e) {
                            Logger.LOG.beginThreadBlock(this.logTag).appendText(AppSdkErrorCode.ERROR_TLV_PARSER_REACTIVATION.toString()).appendThrowable(e).newLine();
                            throw new CommException(e, ErrorSource.APP_SDK_MODEL, AppSdkErrorCode.ERROR_TLV_PARSER_APP_BINDING.code);
                        }

                        this.notifyStatus(AstStatus.UPDATE_NECESSARY);
                        this.notifyUpdate(new UpdateStatusKey(AstStatus.UPDATE_NECESSARY, downloadUrl, infoUrl, UpdateFactory.toUpdateType(updateType)));
                        this.state = SessionState.FINAL_STATE;
                    } else {
                        // When the certificate is unknown to the server, the user is deactivated
                        // in storage before the status is reported. Other statuses, OK included,
                        // just report and return to login with a new user list.
                        if (status == AstStatus.UNKNOWN_CERTIFICATE) {
                            UserDataStore.getInstance().deactivateUser(this.userId);
                        }

                        this.notifyStatus(status);
                        this.state = SessionState.AWAIT_LOGIN;
                        this.notifyKeysAvailable();
                    }
                }
                break;
            }
            // Both a server-initiated DISCONNECT and the reply to this session's own request mark
            // the connection dropped. Only a reply ends the session.
            case DISCONNECT:
                this.notifyConnectionState(AstConnectionState.DISCONNECTED);
                this.connectionState = AppSdkSession.ConnectionState.DISCONNECTED;
                if (message.getDirection() == Direction.RESPONSE) {
                    this.state = SessionState.FINAL_STATE;
                    this.sendToChannel(new NoArgEvent());
                }
                break;
            // Alerts are accepted only as requests from the server; a reply-direction alert is
            // rejected.
            case ALERT: {
                if (message.getDirection() == Direction.RESPONSE) {
                    throw new CommException(ErrorSource.APP_SDK_MODEL, AppSdkErrorCode.ERROR_MESSAGE_MODE_ALERT.getCode());
                }

                int errorCode;
                int subSystem;
                try {
                    Iterator<TlvParser.Tlv> parameters = message.getParameters().iterator();
                    // the display message is read only to advance past it
                    TlvCodec.getString(TlvTag.DISPLAY_MESSAGE, parameters);
                    errorCode = TlvCodec.getInteger(TlvTag.ALERT_ERROR_CODE, parameters);
                    subSystem = TlvCodec.getInteger(TlvTag.ALERT_SUB_SYSTEM, parameters);
                } catch (ProtocolCodec.CodecException e) {
                    throw new CommException(ErrorSource.APP_SDK_MODEL, AppSdkErrorCode.ERROR_TLV_PARSER_ALERT.getCode());
                }

                // Marks the connection dropped first, then reports the error as subsystem then
                // code, then announces the disconnection.
                this.connectionState = AppSdkSession.ConnectionState.DISCONNECTED;
                this.notifyError(subSystem, errorCode);
                this.notifyConnectionState(AstConnectionState.DISCONNECTED);
                break;
            }
            default:
                throw new CommException(ErrorSource.APP_SDK_MODEL, AppSdkErrorCode.ERROR_ASM_MESSAGE_UNSUPPORTED_COMMAND.getCode());
        }

    }

    /**
     * Accepted only while risks are awaited. The capabilities request goes out before the risks
     * are stored and the state advances, so a failed dispatch leaves the state unchanged and
     * setRisks can be called again.
     */
    public final void setRisks(byte[] risks) throws CommException {
        if (this.state != SessionState.RISKS_IN_ACTIVATION && this.state != SessionState.RISKS_IN_LOGIN) {
            Logger.LOG.beginThreadBlock(this.logTag).appendText(AppSdkErrorCode.ERROR_UNEXPECTED_COMMAND_STATE_SET_RISKS.name()).appendCode(131).appendText(this.state.name()).newLine();
            throw new CommException(ErrorSource.APP_SDK_MODEL, AppSdkErrorCode.ERROR_UNEXPECTED_COMMAND_STATE_SET_RISKS.code);
        } else {
            this.sendExchangeCapabilities();
            this.clientRisks = risks;
            // The RISKS state reached by the start call decides which EXCHANGE state, and so which
            // request, follows the capabilities reply.
            if (this.state == SessionState.RISKS_IN_ACTIVATION) {
                this.state = SessionState.EXCHANGE_IN_ACTIVATION;
            } else {
                this.state = SessionState.EXCHANGE_IN_LOGIN;
            }

        }
    }

    /**
     * Allowed in AWAIT_LOGIN as well as AWAIT_ACTIVATION, so another user can be bound while keys
     * already exist. A new key pair and a certificate request for the user id are made before the
     * risk step.
     */
    public final void startActivation(SecureChars pin, String userId, SecureChars activationCode) throws CommException {
        if (this.state == SessionState.AWAIT_LOGIN || this.state == SessionState.AWAIT_ACTIVATION) {
            this.pin = pin;
            this.userId = userId;
            this.activationCode = activationCode;
            this.keyPair = CryptoUtils.generateKeyPair();
            byte[] request = CryptoUtils.createCertificateRequest(this.keyPair, userId);
            // A null certificate request fails the call with the credentials already stored and
            // the state unchanged.
            if (request == null) {
                throw new CommException(ErrorSource.APP_SDK_MODEL, AppSdkErrorCode.ERROR_APP_BINDING_CREATE_CERTIFICATE_FAILED.getCode());
            }

            this.certificateRequest = request;
            this.state = SessionState.RISKS_IN_ACTIVATION;
            this.requestRisks();
        } else {
            throw new CommException(ErrorSource.APP_SDK_MODEL, AppSdkErrorCode.ERROR_UNEXPECTED_COMMAND_STATE_START_APP_BINDING.getCode());
        }
    }

    @Override
    protected final ErrorSource errorSource() {
        return ErrorSource.APP_SDK_MODEL;
    }

    @Override
    public final void close() {
        if (this.sessionHandler != null) {
            this.sessionHandler.close();
        }

        this.reset();
        this.shutdown();
    }

    /**
     * Must run before any start method, because only this call and binding outcomes move the state
     * out of UNINITIALIZED.
     */
    public final void createCryptoContext() throws CommException {
        // random per-session value sent as the client checksum
        SecureRandom random = new SecureRandom();
        this.clientChecksum = new byte[32];
        random.nextBytes(this.clientChecksum);
        this.udidHash = this.hashUdid();
        // The channel is told CONNECTED, while the internal connectionState starts DISCONNECTED
        // and changes only after a valid capabilities reply.
        this.sendToChannel(new ConnectionStateCommand(AstConnectionState.CONNECTED));
        this.connectionState = AppSdkSession.ConnectionState.DISCONNECTED;
        // Stored in sessionHandler, which close() closes.
        this.sessionHandler = new NativeConnection(this.config, this, ComponentType.APP_SDK_SW);
        this.sendToModel(new ConnectionUrlAction(this.config.getSdkConfig().getUrl()));
        // Picks the first waiting state from storage: activation when no user is stored, otherwise
        // login with the user list published.
        if (hasNoStoredKeys()) {
            this.state = SessionState.AWAIT_ACTIVATION;
            this.notifyAwaitActivation();
        } else {
            this.state = SessionState.AWAIT_LOGIN;
            this.notifyKeysAvailable();
        }

    }

    @Override
    protected final Endpoint getDestination() {
        return Endpoint.APP_SDK;
    }

    /**
     * Ends the session at once without sending a DISCONNECT, so onError only logs from now on.
     */
    public final void terminate() {
        this.state = SessionState.FINAL_STATE;
        this.sendToChannel(new NoArgEvent());
    }

    /**
     * Internal connection flag, separate from the AstConnectionState values reported to the
     * channel.
     */
    enum ConnectionState {
        DISCONNECTED,
        CONNECTED;
        
        static {
            ConnectionState[] states = new ConnectionState[]{DISCONNECTED, CONNECTED};
        }
    }
}
