/*
 * Emulates a signing device that sits between a client channel and an SSMS server, driven one
 * packet at a time through handleMessage and tracked by two state fields: connectionState for the
 * handshake and state for login, PIN and transaction work. After initialize supplies the
 * certificate, a public key and the decrypted signing key, a START_DEVICE_HELLO from the client
 * starts the handshake: DEVICE_HELLO with an encrypted random key goes to SSMS, SERVER_HELLO is
 * answered with a signed DEVICE_SIGNATURE, and the server's reply opens login. Client-bound
 * packets go out through sendEncoded on parentChannel and server-bound ones through
 * dispatchMessage. Transactions end in createCryptoContext, which signs the display text and sends
 * a PKCS#7 result. resetSession clears keys and returns both machines to their idle values on
 * disconnect, error or shutdown.
 */
package unnamed;

import com.selrira.midapp.ast.api.enums.AstStatus;
import com.selrira.midapp.ast.sdk.comm.CommException;
import com.selrira.midapp.ast.sdk.comm.Component;
import com.selrira.midapp.ast.sdk.comm.Listener;
import com.selrira.midapp.ast.sdk.comm.SdkConfig;

import java.io.IOException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Iterator;

import static unnamed.TlvTag.*;

/**
 * Virtual device implementing the AST device functionality.
 * It is a state machine, which switches its state through the
 * commands passed to {@link #handleMessage(Packet)}.
 */
public final class VirtualDeviceHandler extends AbstractSessionProtocol {

    /** Indicates if a device is connected and a session is established. */
    public enum ConnectionState {
        /**
         * Set only by the constructor; initialize moves it to Disconnected, and until then none of
         * the handshake commands passes its state check.
         */
        Uninitialized,
        /**
         * Idle value set by initialize and resetSession; START_DEVICE_HELLO is the only command
         * that moves on from here.
         */
        Disconnected,
        /**
         * Entered when DEVICE_HELLO is dispatched; only SERVER_HELLO is accepted and moves on from
         * it.
         */
        AwaitingServerHello,
        /**
         * Entered when DEVICE_SIGNATURE is dispatched; the server's DEVICE_SIGNATURE reply is
         * awaited.
         */
        AwaitingDeviceSignature,
        /**
         * Reached when the server answers DEVICE_SIGNATURE; no branch checks for it, because later
         * commands are gated by SessionState instead.
         */
        Connected
    }

    /** Indicates the current transaction state. */
    public enum SessionState {
        /**
         * Held until initialize runs; every command that checks the session state rejects it.
         */
        Uninitialized,

        /**
         * no transaction is active.
         */
        NoSession,

        /**
         * Set when the server accepts the device signature; only GET_LOGIN_OTP is accepted and
         * leads on to SessionEstablished.
         */
        LoginPending,

        /**
         * Idle state of a logged-in session; TRANSACTION, DISPLAY_MESSAGE, CHANGE_PIN and
         * PROXY_DEVICE start from here, and each of their flows comes back here when it ends.
         */
        SessionEstablished,

        /**
         * A PIN dialog is out for a PIN-only transaction, either as the first prompt or as a retry
         * after a wrong PIN.
         */
        AwaitingPin,

        /**
         * The entered PIN was sent to SSMS as VERIFY_PIN; the reply either leads to signing or to
         * a new prompt.
         */
        AwaitingPinVerify,

        /**
         * A confirmation dialog is out; the client's DISPLAY_TRANSACTION_DIALOG reply is awaited.
         */
        AwaitingConfirmation,

        /**
         * PIN dialog for a transaction that also needs confirmation; after a verified PIN the flow
         * moves on to AwaitingConfirmation.
         */
        AwaitingPinAndConfirmation,

        /**
         * PIN hash of a PIN-plus-confirmation transaction is at SSMS; a wrong PIN goes back to
         * AwaitingPinAndConfirmation.
         */
        AwaitingPinVerifyAndConfirmation,

        /**
         * REGISTER_PIN with the hash of the new PIN has been dispatched during a PIN change.
         */
        AwaitingRegisterPin,

        /**
         * The old PIN is being verified during a PIN change; newPin holds the replacement
         * meanwhile.
         */
        AwaitingChangePinVerify,

        /**
         * A message dialog is out; the client's DISPLAY_MESSAGE_DIALOG reply carries the status
         * back to SSMS.
         */
        DisplayingMessage,

        /**
         * One embedded command is outstanding at SSMS and its PROXY_SERVER reply is awaited.
         */
        ProxyDevice
    }

    /**
     * Six-byte version sent as DEVICE_VERSION in DEVICE_HELLO; a client version must have the same
     * length to be accepted.
     */
    private final byte[] deviceVersion = new byte[]{1, 0, 0, 0, 0, 0};

    /**
     * Session-level machine; the SessionState values above say which commands each value allows.
     */
    private SessionState state;
    private ConnectionState connectionState;
    /**
     * Holds the decrypted PKCS#8 key bytes from initialize; decodePrivateKey turns them into the
     * private key that signs both the login OTP and each transaction text.
     */
    private byte[] sessionKey;
    private X509Certificate certificate;
    /**
     * Key used in START_DEVICE_HELLO to encrypt the random 32-byte key carried as the DEVICE_HELLO
     * payload.
     */
    private PublicKey publicKey;
    /**
     * Text of the pending transaction; it is what gets signed, and the confirmation dialog must
     * echo it back exactly. Cleared by resetTransactionState.
     */
    private String displayMessage;
    private Integer transactionTimeout;
    /**
     * Counter last reported by SSMS in a VERIFY_PIN reply; shown in PIN dialogs and change-PIN
     * responses, and zeroed whenever a transaction or PIN change ends.
     */
    private int retryCounter = 0;

    /**
     * Login data from SERVER_HELLO, kept only until GET_LOGIN_OTP hands it to the client and
     * clears it.
     */
    private byte[] loginOtp;
    private String userId;
    private Integer loginTimeout;

    /**
     * Bytes of the replacement PIN, held from CHANGE_PIN until the old PIN verifies and
     * REGISTER_PIN is dispatched.
     */
    private byte[] newPin;

    /**
     * Client details read in START_DEVICE_HELLO and copied into DEVICE_HELLO; clientChecksum is
     * also sent with DEVICE_SIGNATURE and wiped right after.
     */
    private byte[] clientVersion;
    private byte[] clientChecksum;
    private String clientOsVersion;
    private String clientDevice;
    private byte[] clientRisks;

    /**
     * Platform of the running process; its code is sent as CLIENT_TYPE in DEVICE_HELLO in place of
     * the client type the client supplied, which is read and dropped.
     */
    private final Platform platform;

    /**
     * Creates a new virtual device for the given configuration, connection and channel.
     */
    public VirtualDeviceHandler(final SdkConfig sdkConfig, final NativeConnection connection,
                                final Listener channel) throws CommException {
        super(sdkConfig, Component.DEVICE, connection, channel);

        this.platform = CommonUtils.currentPlatform();
        // Both machines start Uninitialized, so every state-checked command is rejected until
        // initialize runs.
        this.state = SessionState.Uninitialized;
        this.connectionState = ConnectionState.Uninitialized;
    }

    /**
     * Parses PKCS#8 bytes as an RSA private key through CryptoUtils.PROVIDER, turning each failure
     * into a CommException with its own device error code after logging it. A null key makes
     * PKCS8EncodedKeySpec throw NullPointerException, which is caught here and mapped to a
     * separate code rather than escaping.
     */
    private PrivateKey decodePrivateKey(final byte[] key) throws CommException {
        try {
            final KeyFactory kf = KeyFactory.getInstance("RSA", CryptoUtils.PROVIDER);
            final KeySpec keySpec = new PKCS8EncodedKeySpec(key);
            return kf.generatePrivate(keySpec);
        } catch (final NoSuchAlgorithmException e) {
            Logger.LOG.beginThreadBlock(logTag).appendCode(639).appendThrowable(e).newLine();
            throw new CommException(ErrorSource.VIRTUAL_DEVICE,
                    DeviceErrorCode.ERROR_DECODE_NO_SUCH_ALGORITHM.getCode());
        } catch (final InvalidKeySpecException e) {
            Logger.LOG.beginThreadBlock(logTag).appendCode(640).appendThrowable(e).newLine();
            throw new CommException(ErrorSource.VIRTUAL_DEVICE,
                    DeviceErrorCode.ERROR_DECODE_INVALID_KEY_SPEC.getCode());
        } catch (final NullPointerException e) {
            Logger.LOG.beginThreadBlock(logTag).appendCode(641).appendThrowable(e).newLine();
            throw new CommException(ErrorSource.VIRTUAL_DEVICE,
                    DeviceErrorCode.ERROR_DECODE_NULL_POINTER_EXCEPTION.getCode());
        }
    }

    /**
     * Status goes out through sendToChannel as a SetStatusCommand, not as an encoded protocol
     * packet; it is used after a successful PIN check, carrying the server's retry count.
     */
    private void sendStatus(final AstStatus status, final int retryCount) {
        sendToChannel(new SetStatusCommand(status, retryCount));
    }

    /**
     * Ends a PIN change in every outcome. The retry counter is added only for OK and INVALID_PIN;
     * state, newPin and the counter are reset before the packet is sent, so the session is idle
     * again once the client has the answer. Example: SSMS answers INVALID_PIN with counter 2, and
     * the response carries RETRY_COUNTER 2.
     */
    private void sendChangePinResponse(final CommandStatus commandStatus) throws CommException {
        final Packet packet = buildRequest(MessageType.CHANGE_PIN);
        packet.setStatus(commandStatus);
        packet.setDirection(Direction.RESPONSE);
        packet.setSource(Endpoint.DEVICE);
        packet.setDestination(Endpoint.CLIENT);
        if (commandStatus == CommandStatus.OK || commandStatus == CommandStatus.INVALID_PIN) {
            packet.addParameter(RETRY_COUNTER, retryCounter);
        }
        state = SessionState.SessionEstablished;
        newPin = null;
        retryCounter = 0;
        sendEncoded(parentChannel, packet);
    }

    /**
     * Asks the client for a PIN; the dialog carries the current retry counter and the transaction
     * timeout, and the reason code tells a first prompt from a retry after a wrong PIN.
     */
    private void sendPinDialog(final PinDialogReason pinDialogReason) throws CommException {
        Packet pinDialogRequest = buildRequest(MessageType.PIN_DIALOG);
        pinDialogRequest.setDirection(Direction.REQUEST);
        pinDialogRequest.setSource(Endpoint.DEVICE);
        pinDialogRequest.setDestination(Endpoint.CLIENT);
        pinDialogRequest.addParameter(RETRY_COUNTER, retryCounter);
        pinDialogRequest.addParameter(TIMEOUT_VALUE, transactionTimeout);
        pinDialogRequest.addParameter(PIN_DIALOG_REASON, pinDialogReason.getCode());
        sendEncoded(parentChannel, pinDialogRequest);
    }

    /**
     * Asks the client to confirm the given text; the client must send the same text back in its
     * DISPLAY_TRANSACTION_DIALOG reply before the transaction is signed.
     */
    private void sendTransactionDialog(final String displayMessage,
                                       final Integer transactionTimeout,
                                       final ConfirmationType confirmationType) throws CommException {

        Packet transactionDialogRequest = buildRequest(MessageType.DISPLAY_TRANSACTION_DIALOG);
        transactionDialogRequest.setDirection(Direction.REQUEST);
        transactionDialogRequest.setSource(Endpoint.DEVICE);
        transactionDialogRequest.setDestination(Endpoint.CLIENT);
        transactionDialogRequest.addParameter(DISPLAY_MESSAGE, displayMessage);
        transactionDialogRequest.addParameter(TIMEOUT_VALUE, transactionTimeout);
        transactionDialogRequest.addParameter(CONFIRMATION_TYPE, confirmationType.getCode());
        sendEncoded(parentChannel, transactionDialogRequest);
    }

    /**
     * Decrypts with CryptoUtils.KEY_CIPHER; every failure is logged and reported with one error
     * code, so callers cannot tell a wrong key from bad data.
     */
    private byte[] decryptBytes(final byte[] key, final byte[] arr) throws CommException {
        try {
            return CryptoUtils.decrypt(arr, CryptoUtils.KEY_CIPHER, key);
        } catch (final Exception e) {
            Logger.LOG.beginThreadBlock(logTag).appendCode(642).appendThrowable(e).newLine();
            throw new CommException(ErrorSource.VIRTUAL_DEVICE,
                    DeviceErrorCode.ERROR_DECRYPT_BYTE_ARRAY.getCode());
        }
    }

    /**
     * Reports an unsigned transaction outcome, such as a cancel or a timeout status, to SSMS. The
     * state returns to SessionEstablished and the transaction data is cleared before the dispatch.
     */
    private void sendTransactionResult(final CommandStatus commandStatus) throws CommException {
        Packet packet = buildRequest(MessageType.TRANSACTION);
        packet.setDirection(Direction.RESPONSE);
        packet.setStatus(commandStatus);
        packet.setSource(Endpoint.DEVICE);
        packet.setDestination(Endpoint.SSMS);
        packet.setFlag(true);

        state = SessionState.SessionEstablished;
        resetTransactionState();
        dispatchMessage(packet);
    }

    /**
     * Sends only a hash of the PIN to SSMS; the answer comes back as a VERIFY_PIN packet, handled
     * according to the verify state set by the caller. A hashing failure becomes
     * ERROR_HASHING_FAILED.
     */
    private void sendVerifyPin(final String pin) throws CommException {
        final Packet packet = buildRequest(MessageType.VERIFY_PIN);
        packet.setDirection(Direction.REQUEST);
        packet.setSource(Endpoint.DEVICE);
        packet.setDestination(Endpoint.SSMS);
        packet.setFlag(true);

        try {
            packet.addParameter(HASH_PIN, CryptoUtils.hashPin(pin));
        } catch (final Exception e) {
            throw new CommException(ErrorSource.VIRTUAL_DEVICE, DeviceErrorCode.ERROR_HASHING_FAILED.getCode());
        }
        dispatchMessage(packet);
    }

    /**
     * Completes a transaction: signs the UTF-8 bytes of displayMessage with the private key from
     * sessionKey, wraps text, certificate and signature with Pkcs7Signer, and dispatches the
     * result to SSMS as the TRANSACTION response. Reached with no user step, after a verified PIN,
     * or after a confirmed dialog.
     */
    private void createCryptoContext() throws CommException {
        Packet transactionResult = buildRequest(MessageType.TRANSACTION);
        transactionResult.setDirection(Direction.RESPONSE);
        transactionResult.setSource(Endpoint.DEVICE);
        transactionResult.setDestination(Endpoint.SSMS);
        transactionResult.setFlag(true);
        try {
            // Needs displayMessage from the TRANSACTION branch; a null text throws here and is
            // reported as a signature failure by the catch below.
            byte[] signature = CryptoUtils.sign(decodePrivateKey(sessionKey),
                    displayMessage.getBytes("UTF-8"));

            Pkcs7Signer pkcs7Signer = new Pkcs7Signer();
            byte[] pkcs7Data = pkcs7Signer.sign(displayMessage,
                    certificate,
                    signature);

            transactionResult.addParameter(TlvTag.PKCS7_DATA, pkcs7Data);
            dispatchMessage(transactionResult);
        } catch (final CommException ce) {
            Logger.LOG.beginThreadBlock(logTag).appendEnum(DeviceErrorCode.DEVICE_ERROR_SIGNATURE_FAILED).appendThrowable(ce).newLine();
            throw ce;
        } catch (final Exception e) {
            Logger.LOG.beginThreadBlock(logTag).appendEnum(DeviceErrorCode.DEVICE_ERROR_SIGNATURE_FAILED).appendThrowable(e).newLine();
            throw new CommException(ErrorSource.VIRTUAL_DEVICE,
                    DeviceErrorCode.DEVICE_ERROR_SIGNATURE_FAILED.getCode());
        } finally {
            // Runs on success and failure alike, so a failed signature still ends the transaction
            // and frees the session for the next request.
            state = SessionState.SessionEstablished;
            resetTransactionState();
        }
    }

    /**
     * Clears only per-transaction data; keys, certificate and login data stay until resetSession.
     */
    private void resetTransactionState() {
        displayMessage = null;
        transactionTimeout = null;
        retryCounter = 0;
    }

    /**
     * Drops sessionKey, certificate and publicKey along with all flow data, so after this another
     * handshake needs initialize to supply them again. Both machines end at their idle values,
     * NoSession and Disconnected.
     */
    private void resetSession() {
        // wipe out references and sensible data
        resetTransactionState();
        CryptoUtils.wipe(sessionKey);
        CryptoUtils.wipe(clientChecksum);
        sessionKey = null;
        // The inherited cryptoContext, which got the random key in START_DEVICE_HELLO, is released
        // as well.
        cryptoContext = null;
        certificate = null;
        publicKey = null;

        CryptoUtils.wipe(loginOtp);
        loginOtp = null;
        userId = null;

        newPin = null;

        retryCounter = 0;
        state = SessionState.NoSession;
        connectionState = ConnectionState.Disconnected;
    }

    @Override
    public final void onError(final CommException e) {
        // The base class handles the error first; the reset then leaves the device Disconnected
        // with no keys, whatever flow the failure interrupted.
        super.onError(e);

        // wipe out references in case of an error
        resetSession();
    }

    /**
     * Handles an incoming packet according to the current connection and session state.
     */
    @Override
    public final void handleMessage(final Packet in) throws CommException {
        final MessageType command = MessageType.fromCode(in.getCommand());

        // Each case checks the state it needs and otherwise throws a CommException with a
        // command-specific code. Variables such as tlvIterator, payload, outPacket and status are
        // declared in one case and reused by later ones, because all case labels share the
        // switch's block scope.
        switch (command) {
            case DEVICE_SIGNATURE:
                // Last handshake step, the server's reply to the signature sent from SERVER_HELLO;
                // it opens the login phase and tells the client its device hello succeeded.
                if (connectionState != ConnectionState.AwaitingDeviceSignature) {
                    throw new CommException(ErrorSource.VIRTUAL_DEVICE,
                            DeviceErrorCode.ERROR_UNEXPECTED_COMMAND_STATE_DEVICE_SIGNATURE.getCode());
                }
                connectionState = ConnectionState.Connected;
                state = SessionState.LoginPending;

                final Packet startDeviceHello = buildRequest(MessageType.START_DEVICE_HELLO);
                startDeviceHello.setDirection(Direction.RESPONSE);
                startDeviceHello.setSource(Endpoint.DEVICE);
                startDeviceHello.setDestination(Endpoint.CLIENT);
                startDeviceHello.setStatus(CommandStatus.OK);
                sendEncoded(parentChannel, startDeviceHello);
                break;

            case START_DEVICE_HELLO:
                // Handshake start from the client, accepted only after initialize or a reset.
                if (connectionState != ConnectionState.Disconnected) {
                    throw new CommException(ErrorSource.VIRTUAL_DEVICE,
                            DeviceErrorCode.ERROR_UNEXPECTED_COMMAND_STATE_START_DEVICE_HELLO.getCode());
                }
                // Parameters are read in this fixed order from one iterator; timeout, client type
                // and PIN are read and dropped.
                Iterator<TlvParser.Tlv> tlvIterator = in.getParameters().iterator();
                final String locale;
                final Boolean shortOtp;
                final String appName;

                try {
                    TlvCodec.getInteger(TIMEOUT_VALUE, tlvIterator);
                    locale = TlvCodec.getString(LOCALE, tlvIterator);
                    shortOtp = TlvCodec.getBoolean(SHORT_OTP, tlvIterator);
                    TlvCodec.getInteger(CLIENT_TYPE, tlvIterator);
                    clientVersion = TlvCodec.getByteArray(TlvTag.CLIENT_VERSION, tlvIterator);
                    clientChecksum = TlvCodec.getByteArray(TlvTag.CLIENT_CHECKSUM, tlvIterator);
                    TlvCodec.getString(TlvTag.PIN, tlvIterator);
                    clientOsVersion = TlvCodec.getString(TlvTag.CLIENT_OS_VERSION, tlvIterator);
                    clientDevice = TlvCodec.getString(TlvTag.CLIENT_DEVICE, tlvIterator);
                    clientRisks = TlvCodec.getByteArray(TlvTag.CLIENT_RISKS, tlvIterator);
                    appName = TlvCodec.getString(TlvTag.APP_NAME, tlvIterator);
                } catch (final Exception e) {
                    throw new CommException(ErrorSource.VIRTUAL_DEVICE,
                            DeviceErrorCode.ERROR_INVALID_PARAMETERS_START_DEVICE_HELLO.getCode());
                }

                // The client version must be exactly six bytes, the same size as deviceVersion;
                // for example {1,2,0,0,0,0} passes while a five-byte array is refused.
                if (clientVersion.length != 6) {
                    throw new CommException(ErrorSource.VIRTUAL_DEVICE,
                            DeviceErrorCode.ERROR_PACKAGE_PARSING_CLIENT_VERSION_LENGTH.getCode());
                }

                final Packet deviceHello = buildRequest(MessageType.DEVICE_HELLO);
                deviceHello.setSource(Endpoint.DEVICE);
                deviceHello.setDestination(Endpoint.SSMS);
                deviceHello.setFlag(true);

                // certificate comes from initialize; its serial number and RFC 2253 issuer name
                // identify the device to SSMS.
                deviceHello.addParameter(CERT_SERIAL_NUMBER, certificate.getSerialNumber().toByteArray());
                deviceHello.addParameter(CERT_ISSUER, certificate.getIssuerX500Principal().getName("RFC2253"));
                deviceHello.addParameter(LOCALE, locale);
                deviceHello.addParameter(SHORT_OTP, shortOtp);
                deviceHello.addParameter(DEVICE_TYPE, DeviceType.VIRTUAL_DEVICE.getCode());
                deviceHello.addParameter(CLIENT_TYPE, platform.getCode());
                deviceHello.addParameter(CLIENT_VERSION, clientVersion);
                deviceHello.addParameter(DEVICE_VERSION, deviceVersion);
                deviceHello.addParameter(CLIENT_OS_VERSION, clientOsVersion);
                deviceHello.addParameter(CLIENT_DEVICE, clientDevice);
                deviceHello.addParameter(CLIENT_RISKS, clientRisks);
                deviceHello.addParameter(APP_NAME, appName);

                // A fresh 32-byte random key is encrypted with publicKey as the DEVICE_HELLO
                // payload. It is handed to the inherited cryptoContext only once encryption has
                // succeeded.
                byte[] payload = new byte[32];
                final SecureRandom secureRandom = new SecureRandom();
                secureRandom.nextBytes(payload);

                final byte[] encryptedSessionKey;
                try {
                    encryptedSessionKey = CryptoUtils.encrypt(publicKey, payload);
                    cryptoContext.setSessionKey(payload);
                    deviceHello.setPayload(encryptedSessionKey);
                } catch (final Exception e) {
                    throw new CommException(e, ErrorSource.VIRTUAL_DEVICE,
                            DeviceErrorCode.ERROR_RSA_ENCRYPTION_FAILED.getCode());
                }

                // Set before the dispatch, so a SERVER_HELLO handled during or after
                // dispatchMessage passes its state check.
                connectionState = ConnectionState.AwaitingServerHello;
                dispatchMessage(deviceHello);
                break;

            case REVERSE_BUFFER:
                // Accepted only before login; the LOGIN_OTP parameter is sent back to the client
                // in a rearranged form.
                if (state != SessionState.NoSession) {
                    throw new CommException(ErrorSource.VIRTUAL_DEVICE,
                            DeviceErrorCode.ERROR_UNEXPECTED_COMMAND_STATE_REVERSE_BUFFER.getCode());
                }

                try {
                    tlvIterator = in.getParameters().iterator();
                    payload = TlvCodec.getByteArray(LOGIN_OTP, tlvIterator);
                } catch (Exception e) {
                    throw new CommException(ErrorSource.VIRTUAL_DEVICE,
                            DeviceErrorCode.ERROR_PACKAGE_PARSING_REVERSE_BUFFER.getCode());
                }

                // The first length-3 bytes come back reversed, and the last three slots hold the
                // length followed by the LOGIN_OTP tag number, low byte first. Example: payload
                // {a,b,c,d,e,f} gives {c,b,a,6,tagLow,tagHigh}. A length of 300 would be stored as
                // 44, since the cast keeps the low 8 bits. The index arithmetic needs a payload of
                // at least three bytes.
                final byte[] response = new byte[payload.length];

                for (int i = 0; i < payload.length - 3; i++) {
                    response[i] = payload[payload.length - i - 3 - 1];
                }
                response[response.length - 3] = (byte) payload.length;
                response[response.length - 2] = (byte) LOGIN_OTP.getNumber();
                response[response.length - 1] = (byte) (LOGIN_OTP.getNumber() >> 8);

                Packet outPacket = buildRequest(MessageType.REVERSE_BUFFER);
                outPacket.setSource(Endpoint.DEVICE);
                outPacket.setDestination(Endpoint.CLIENT);
                outPacket.setDirection(Direction.RESPONSE);
                outPacket.addParameter(LOGIN_OTP, response);
                sendEncoded(parentChannel, outPacket);
                break;

            case SERVER_HELLO:
                // Accepted only after DEVICE_HELLO went out, and only with an OK status.
                if (connectionState != ConnectionState.AwaitingServerHello) {
                    throw new CommException(ErrorSource.VIRTUAL_DEVICE,
                            DeviceErrorCode.ERROR_UNEXPECTED_COMMAND_STATE_SERVER_HELLO.getCode());
                }

                if (in.getStatus() != CommandStatus.OK) {
                    throw new CommException(ErrorSource.VIRTUAL_DEVICE,
                            DeviceErrorCode.ERROR_UNEXPECTED_COMMAND_STATUS_SERVER_HELLO.getCode());
                }

                // Reads the login data kept for GET_LOGIN_OTP and rekeys the SsmsCryptoGuard with
                // the AES2 key; the server version is read and dropped.
                tlvIterator = in.getParameters().iterator();
                try {
                    userId = TlvCodec.getString(USER_ID, tlvIterator);
                    loginTimeout = TlvCodec.getInteger(TIMEOUT_VALUE, tlvIterator);
                    loginOtp = TlvCodec.getByteArray(LOGIN_OTP, tlvIterator);
                    TlvCodec.getByteArray(SERVER_VERSION, tlvIterator);
                    byte[] aes2Key = TlvCodec.getByteArray(AES2, tlvIterator);
                    ((SsmsCryptoGuard) getCryptoGuard()).rekey(aes2Key);
                } catch (final ProtocolCodec.CodecException codecException) {
                    throw new CommException(ErrorSource.VIRTUAL_DEVICE,
                            DeviceErrorCode.ERROR_INVALID_PARAMETERS_SERVER_HELLO.getCode());
                } catch (final Exception exception) {
                    Logger.LOG.beginThreadBlock(logTag).appendCode(637).appendThrowable(exception).newLine();
                    throw new CommException(ErrorSource.VIRTUAL_DEVICE,
                            DeviceErrorCode.ERROR_SETUP_AES2_KEY.getCode());
                }

                // The login OTP is signed with the private key from sessionKey. Any failure,
                // including a CommException from decodePrivateKey, is replaced by one signature
                // code.
                final byte[] deviceSignature;
                try {
                    final PrivateKey privateKey = decodePrivateKey(sessionKey);
                    deviceSignature = CryptoUtils.sign(privateKey, loginOtp);
                } catch (final Exception e) {
                    Logger.LOG.beginThreadBlock(logTag).appendCode(638).appendThrowable(e).newLine();
                    throw new CommException(ErrorSource.VIRTUAL_DEVICE,
                            DeviceErrorCode.ERROR_SIGNATURE_FAILED_DEVICE_SIGNATURE.getCode());
                }

                Packet deviceSignaturePacket = buildRequest(MessageType.DEVICE_SIGNATURE);
                deviceSignaturePacket.setDirection(Direction.REQUEST);
                deviceSignaturePacket.setSource(Endpoint.DEVICE);
                deviceSignaturePacket.setDestination(Endpoint.SSMS);
                deviceSignaturePacket.setFlag(true);
                deviceSignaturePacket.addParameter(CLIENT_CHECKSUM, clientChecksum);
                deviceSignaturePacket.addParameter(SIGNATURE_PKCS_1_5, deviceSignature);

                // The state moves before the dispatch, as in the other handshake steps. The
                // checksum is wiped only after the dispatch because the packet was given that same
                // array.
                connectionState = ConnectionState.AwaitingDeviceSignature;
                dispatchMessage(deviceSignaturePacket);
                CryptoUtils.wipe(clientChecksum);
                break;

            case GET_LOGIN_OTP:
                // Hands the login data from SERVER_HELLO to the client once and moves the session
                // to SessionEstablished.
                if (state != SessionState.LoginPending) {
                    throw new CommException(ErrorSource.VIRTUAL_DEVICE,
                            DeviceErrorCode.ERROR_UNEXPECTED_COMMAND_STATE_GET_LOGIN_OTP.getCode());
                }
                outPacket = buildRequest(MessageType.GET_LOGIN_OTP);
                outPacket.setDirection(Direction.RESPONSE);
                outPacket.setSource(Endpoint.DEVICE);
                outPacket.setDestination(Endpoint.CLIENT);

                // With no OTP the response goes out without user data, yet the session still
                // becomes established. The packet gets its own copy, so wiping loginOtp below
                // touches only the field's array.
                if (loginOtp != null) {
                    byte[] tmp = new byte[loginOtp.length];
                    System.arraycopy(loginOtp, 0, tmp, 0, loginOtp.length);

                    outPacket.addParameter(USER_ID, userId);
                    outPacket.addParameter(TIMEOUT_VALUE, loginTimeout);
                    outPacket.addParameter(LOGIN_OTP, tmp);
                }
                state = SessionState.SessionEstablished;
                sendEncoded(parentChannel, outPacket);
                CryptoUtils.wipe(loginOtp);
                loginOtp = null;
                loginTimeout = null;
                userId = null;
                break;

            case GET_CERTIFICATE:
                // Allowed in any state; a null certificate or an encoding error is caught below
                // and answered with NO_CERTIFICATE_FOUND instead of an error.
                outPacket = buildRequest(MessageType.GET_CERTIFICATE);
                outPacket.setDirection(Direction.RESPONSE);
                outPacket.setSource(Endpoint.DEVICE);
                outPacket.setDestination(Endpoint.CLIENT);

                try {
                    final byte[] encodedCertificate = certificate.getEncoded();
                    outPacket.addParameter(CERTIFICATE, encodedCertificate);
                } catch (final Exception e) {
                    outPacket.setStatus(CommandStatus.NO_CERTIFICATE_FOUND);
                }

                sendEncoded(parentChannel, outPacket);
                break;

            case EXCHANGE_PROPERTIES:
                // Accepted in any state: the peer's capabilities must be those of an AST device,
                // and the reply gives this device's type and capabilities.
                tlvIterator = in.getParameters().iterator();
                byte[] otherCapabilities;

                try {
                    otherCapabilities = TlvCodec.getByteArray(CAPABILITIES, tlvIterator);
                } catch (final Exception e) {
                    throw new CommException(ErrorSource.VIRTUAL_DEVICE,
                            DeviceErrorCode.ERROR_INVALID_PARAMETERS_EXCHANGE_PROPERTIES.getCode());
                }
                if (!ProtocolChecker.isAstDevice(otherCapabilities)) {
                    // A mismatch is logged with the peer's capabilities in hex before failing.
                    Logger.LOG.beginThreadBlock(logTag).appendEnum(DeviceErrorCode.DEVICE_ERROR_INCOMPATIBLE_CAPABILITIES)
                            .appendText(CommonUtils.toHex(otherCapabilities)).newLine();
                    throw new CommException(ErrorSource.VIRTUAL_DEVICE,
                            DeviceErrorCode.DEVICE_ERROR_INCOMPATIBLE_CAPABILITIES.getCode());
                }
                outPacket = buildRequest(MessageType.EXCHANGE_PROPERTIES);
                outPacket.setDirection(Direction.RESPONSE);
                outPacket.setSource(Endpoint.DEVICE);
                outPacket.setDestination(Endpoint.CLIENT);
                outPacket.addParameter(DEVICE_TYPE, DeviceType.VIRTUAL_DEVICE.getCode());
                outPacket.addParameter(CAPABILITIES, ProtocolChecker.astDeviceBytes());

                sendEncoded(parentChannel, outPacket);
                break;

            case DISPLAY_MESSAGE:
                // A message may be shown only while no other flow runs; the text and type are
                // forwarded to the client as a dialog.
                if (state != SessionState.SessionEstablished) {
                    Logger.LOG.beginThreadBlock(logTag).appendCode(636).appendEnum(state).newLine();
                    throw new CommException(ErrorSource.VIRTUAL_DEVICE,
                            DeviceErrorCode.ERROR_UNEXPECTED_COMMAND_STATE_DISPLAY_MESSAGE.getCode());
                }
                tlvIterator = in.getParameters().iterator();

                final String message;
                final Integer messageType;

                try {
                    message = TlvCodec.getString(TlvTag.DISPLAY_MESSAGE, tlvIterator);
                    messageType = TlvCodec.getInteger(TlvTag.MESSAGE_TYPE, tlvIterator);
                } catch (final Exception e) {
                    throw new CommException(ErrorSource.VIRTUAL_DEVICE,
                            DeviceErrorCode.ERROR_INVALID_PARAMETERS_DISPLAY_MESSAGE.getCode());
                }

                Packet displayMessageDialog = buildRequest(MessageType.DISPLAY_MESSAGE_DIALOG);
                displayMessageDialog.setDirection(Direction.REQUEST);
                displayMessageDialog.setSource(Endpoint.DEVICE);
                displayMessageDialog.setDestination(Endpoint.CLIENT);
                displayMessageDialog.addParameter(TlvTag.DISPLAY_MESSAGE, message);
                displayMessageDialog.addParameter(TlvTag.MESSAGE_TYPE, messageType);
                sendEncoded(parentChannel, displayMessageDialog);

                // Set after sending, so the client's DISPLAY_MESSAGE_DIALOG reply is only accepted
                // once this dialog is out.
                state = SessionState.DisplayingMessage;
                break;


            case DISPLAY_MESSAGE_DIALOG:
                // Relays the client's dialog status unchanged to SSMS as the DISPLAY_MESSAGE
                // response and returns to SessionEstablished.
                if (state != SessionState.DisplayingMessage) {
                    throw new CommException(ErrorSource.VIRTUAL_DEVICE,
                            DeviceErrorCode.ERROR_UNEXPECTED_COMMAND_STATE_DISPLAY_MESSAGE_DIALOG.getCode());
                }

                CommandStatus commandStatus = in.getStatus();

                outPacket = buildRequest(MessageType.DISPLAY_MESSAGE);
                outPacket.setDirection(Direction.RESPONSE);
                outPacket.setSource(Endpoint.DEVICE);
                outPacket.setDestination(Endpoint.SSMS);
                outPacket.setStatus(commandStatus);
                dispatchMessage(outPacket);
                state = SessionState.SessionEstablished;
                break;

            case DISPLAY_TRANSACTION_DIALOG:
                // The client's answer to the confirmation dialog; only OK, USER_CANCEL and
                // USER_CONFIRMATION_TIMEOUT are valid statuses, and any other throws.
                if (state != SessionState.AwaitingConfirmation) {
                    throw new CommException(ErrorSource.VIRTUAL_DEVICE,
                            DeviceErrorCode.ERROR_UNEXPECTED_COMMAND_STATE_DISPLAY_TRANSACTION_DIALOG.getCode());
                }

                AstStatus status;

                switch (in.getStatus()) {
                    case OK:
                        status = AstStatus.OK;
                        break;
                    case USER_CANCEL:
                        status = AstStatus.USER_CANCEL;
                        break;
                    case USER_CONFIRMATION_TIMEOUT:
                        status = AstStatus.USER_CONFIRMATION_TIMEOUT;
                        break;
                    default:
                        throw new CommException(ErrorSource.VIRTUAL_DEVICE,
                                DeviceErrorCode.ERROR_UNEXPECTED_COMMAND_STATUS_DISPLAY_TRANSACTION_DIALOG.getCode());
                }

                // A cancel or timeout ends the transaction with that status. OK requires the
                // echoed text to equal displayMessage exactly before signing; for example "Pay 10"
                // against an echo of "Pay 10 " is refused.
                if (in.getStatus() != CommandStatus.OK) {
                    sendTransactionResult(in.getStatus());
                } else {
                    tlvIterator = in.getParameters().iterator();
                    final String textToValidate;

                    try {
                        textToValidate = TlvCodec.getString(TlvTag.DISPLAY_MESSAGE, tlvIterator);
                    } catch (final Exception e) {
                        throw new CommException(ErrorSource.VIRTUAL_DEVICE,
                                DeviceErrorCode.ERROR_INVALID_PARAMETERS_DISPLAY_TRANSACTION_DIALOG.getCode());
                    }
                    if (!displayMessage.contentEquals(textToValidate)) {
                        throw new CommException(ErrorSource.VIRTUAL_DEVICE,
                                DeviceErrorCode.ERROR_UNEXPECTED_COMMAND_TEXT_VALIDATION.getCode());
                    }
                    createCryptoContext();
                }
                break;

            case PIN_DIALOG:
                // A non-OK status ends the transaction with that status; otherwise the PIN goes to
                // SSMS, and the new state records whether confirmation still follows.
                if (state != SessionState.AwaitingPin &&
                        state != SessionState.AwaitingPinAndConfirmation) {
                    throw new CommException(ErrorSource.VIRTUAL_DEVICE,
                            DeviceErrorCode.ERROR_UNEXPECTED_COMMAND_STATE_PIN_DIALOG.getCode());
                }

                if (in.getStatus() != CommandStatus.OK) {
                    sendTransactionResult(in.getStatus());
                } else {

                    tlvIterator = in.getParameters().iterator();
                    final String pin;
                    try {
                        pin = TlvCodec.getString(PIN, tlvIterator);
                    } catch (final Exception e) {
                        throw new CommException(ErrorSource.VIRTUAL_DEVICE,
                                DeviceErrorCode.ERROR_INVALID_PARAMETERS_PIN_DIALOG.getCode());
                    }

                    if (state == SessionState.AwaitingPinAndConfirmation) {
                        state = SessionState.AwaitingPinVerifyAndConfirmation;
                        sendVerifyPin(pin);
                    } else if (state == SessionState.AwaitingPin) {
                        state = SessionState.AwaitingPinVerify;
                        sendVerifyPin(pin);
                    }
                }
                break;

            case DISCONNECT:
                // Accepted in any state; the reply goes to the client before resetSession clears
                // keys and states.
                outPacket = buildRequest(MessageType.DISCONNECT);
                outPacket.setDirection(Direction.RESPONSE);
                outPacket.setSource(Endpoint.DEVICE);
                outPacket.setDestination(Endpoint.CLIENT);
                outPacket.setFlag(false);
                sendEncoded(parentChannel, outPacket);
                resetSession();
                break;

            case TRANSACTION:
                // Starts a transaction from SSMS; text and timeout are kept in fields for the
                // dialogs and the signing that follow.
                if (state != SessionState.SessionEstablished) {
                    throw new CommException(ErrorSource.VIRTUAL_DEVICE,
                            DeviceErrorCode.ERROR_UNEXPECTED_COMMAND_STATE_TRANSACTION_REQUEST.getCode());
                }

                tlvIterator = in.getParameters().iterator();

                final Boolean requiresUserConfirmation;
                final Boolean requiresPinEntry;

                try {
                    displayMessage = TlvCodec.getString(TlvTag.DISPLAY_MESSAGE, tlvIterator);
                    transactionTimeout = TlvCodec.getInteger(TIMEOUT_VALUE, tlvIterator);
                    requiresUserConfirmation = TlvCodec.getBoolean(REQUIRES_USER_CONFIRMATION, tlvIterator);
                    requiresPinEntry = TlvCodec.getBoolean(REQUIRES_PIN_ENTRY, tlvIterator);
                } catch (final Exception e) {
                    throw new CommException(ErrorSource.VIRTUAL_DEVICE,
                            DeviceErrorCode.ERROR_INVALID_PARAMETERS_TRANSACTION_REQUEST.getCode());
                }

                // The flags pick the first step: PIN first when required, with or without
                // confirmation, else confirmation, else immediate signing. With neither flag set
                // the state stays SessionEstablished.
                if (requiresPinEntry && requiresUserConfirmation) {
                    state = SessionState.AwaitingPinAndConfirmation;
                } else if (requiresPinEntry) {
                    state = SessionState.AwaitingPin;
                } else if (requiresUserConfirmation) {
                    state = SessionState.AwaitingConfirmation;
                }

                if (requiresPinEntry) {
                    sendPinDialog(PinDialogReason.TRANSACTION_REQUIRES_PIN);
                } else if (requiresUserConfirmation) {
                    sendTransactionDialog(displayMessage, transactionTimeout,
                            ConfirmationType.FULL_CONFIRMATION);
                } else {
                    createCryptoContext();
                }
                break;

            case VERIFY_PIN:
                // The SSMS answer to a PIN hash; which flow continues depends on whether a PIN
                // change, a PIN-only transaction or a PIN-plus-confirmation transaction sent it.
                if (state != SessionState.AwaitingChangePinVerify
                        && state != SessionState.AwaitingPinVerify
                        && state != SessionState.AwaitingPinVerifyAndConfirmation) {
                    throw new CommException(ErrorSource.VIRTUAL_DEVICE,
                            DeviceErrorCode.ERROR_UNEXPECTED_COMMAND_VERIFY_PIN.getCode());
                }

                tlvIterator = in.getParameters().iterator();
                // This local shadows the field of the same name, so assignments to the field below
                // use this explicitly.
                final int retryCounter;

                try {
                    retryCounter = TlvCodec.getInteger(RETRY_COUNTER, tlvIterator);
                } catch (final Exception e) {
                    throw new CommException(ErrorSource.VIRTUAL_DEVICE,
                            DeviceErrorCode.ERROR_INVALID_PARAMETERS_PIN_VERIFY.getCode());
                }

                // During a PIN change any non-OK verify ends the change with that status. OK
                // registers the hash of newPin and wipes it after the dispatch.
                if (state == SessionState.AwaitingChangePinVerify) {
                    CommandStatus status1 = in.getStatus();
                    this.retryCounter = retryCounter;

                    if (status1 != CommandStatus.OK) {
                        sendChangePinResponse(status1);
                    } else {
                        byte[] registerPin = newPin;
                        Packet registerPinPacket = buildRequest(MessageType.REGISTER_PIN);
                        registerPinPacket.setDirection(Direction.REQUEST);
                        registerPinPacket.setSource(Endpoint.DEVICE);
                        registerPinPacket.setDestination(Endpoint.SSMS);

                        registerPinPacket.setFlag(true);
                        try {
                            registerPinPacket.addParameter(HASH_PIN, CryptoUtils.hashPin(registerPin));
                        } catch (final Exception e) {
                            throw new CommException(ErrorSource.VIRTUAL_DEVICE,
                                    DeviceErrorCode.ERROR_HASHING_FAILED.getCode());                }
                        state = SessionState.AwaitingRegisterPin;
                        dispatchMessage(registerPinPacket);
                        CryptoUtils.wipe(newPin);
                        newPin = null;
                    }
                } else if (state == SessionState.AwaitingPinVerify) {
                    CommandStatus status1 = in.getStatus();
                    switch (status1) {
                        case OK:
                            status = AstStatus.OK;
                            break;
                        default:
                            status = AstStatus.INVALID_PIN;
                    }

                    // A wrong PIN re-prompts while the server's counter is above zero and throws
                    // once it is zero or below. Example: counter 2 gives a dialog showing 2 with
                    // PREVIOUS_PIN_WRONG; counter 0 gives ERROR_PIN_RETRY_COUNTER_REACHED_TO_ZERO.
                    if (status1 != CommandStatus.OK) {
                        if (retryCounter <= 0) {
                            throw new CommException(ErrorSource.VIRTUAL_DEVICE,
                                    DeviceErrorCode.ERROR_PIN_RETRY_COUNTER_REACHED_TO_ZERO.getCode());
                        }
                        this.retryCounter = retryCounter;
                        state = SessionState.AwaitingPin;
                        sendPinDialog(PinDialogReason.PREVIOUS_PIN_WRONG);
                    } else {
                        // On success the status reaches the channel first, then the transaction is
                        // signed and closed.
                        sendStatus(status, retryCounter);
                        createCryptoContext();
                    }
                } else if (state == SessionState.AwaitingPinVerifyAndConfirmation) {
                    // Same retry rule as above, but success opens the confirmation dialog instead
                    // of signing at once; displayMessage and transactionTimeout from TRANSACTION
                    // are still held for it.
                    CommandStatus status1 = in.getStatus();
                    switch (status1) {
                        case OK:
                            status = AstStatus.OK;
                            break;
                        default:
                            status = AstStatus.INVALID_PIN;
                    }

                    if (status1 != CommandStatus.OK) {
                        if (retryCounter <= 0) {
                            throw new CommException(ErrorSource.VIRTUAL_DEVICE,
                                    DeviceErrorCode.ERROR_PIN_RETRY_COUNTER_REACHED_TO_ZERO.getCode());
                        }
                        this.retryCounter = retryCounter;
                        state = SessionState.AwaitingPinAndConfirmation;
                        sendPinDialog(PinDialogReason.PREVIOUS_PIN_WRONG);
                    } else {
                        sendStatus(status, retryCounter);
                        state = SessionState.AwaitingConfirmation;
                        sendTransactionDialog(displayMessage, transactionTimeout,
                                ConfirmationType.FULL_CONFIRMATION);
                    }
                }
                break;

            case REGISTER_PIN:
                // The SSMS answer to REGISTER_PIN; only OK is accepted, and it closes the PIN
                // change with an OK response to the client.
                if (state != SessionState.AwaitingRegisterPin) {
                    throw new CommException(ErrorSource.VIRTUAL_DEVICE,
                            DeviceErrorCode.ERROR_UNEXPECTED_COMMAND_STATE_REGISTER_PIN.getCode());
                }

                if (in.getStatus() != CommandStatus.OK) {
                    throw new CommException(ErrorSource.VIRTUAL_DEVICE,
                            DeviceErrorCode.ERROR_UNEXPECTED_COMMAND_STATUS_REGISTER_PIN.getCode());
                }

                sendChangePinResponse(in.getStatus());
                break;

            case CHANGE_PIN:
                // PIN change from the client: a non-empty PUK is refused, the new PIN is kept as
                // bytes, and the old PIN is verified first.
                if (state != SessionState.SessionEstablished) {
                    Logger.LOG.beginThreadBlock(logTag).appendCode(634).appendEnum(state).appendCode(635).newLine();
                    throw new CommException(ErrorSource.VIRTUAL_DEVICE,
                            DeviceErrorCode.ERROR_UNEXPECTED_COMMAND_STATE_CHANGE_PIN.getCode());
                }

                tlvIterator = in.getParameters().iterator();
                final String newPin;
                final String puk;
                final String oldPin;

                try {
                    newPin = TlvCodec.getString(NEW_PIN, tlvIterator);
                    puk = TlvCodec.getString(TlvTag.PUK, tlvIterator);
                    oldPin = TlvCodec.getString(PIN, tlvIterator);
                } catch (final Exception e) {
                    throw new CommException(ErrorSource.VIRTUAL_DEVICE,
                            DeviceErrorCode.ERROR_INVALID_PARAMETERS_CHANGE_PIN.getCode());
                }
                if (!puk.isEmpty()) {
                    throw new CommException(ErrorSource.VIRTUAL_DEVICE,
                            DeviceErrorCode.ERROR_UNEXPECTED_COMMAND_NO_PUK_SUPPORT.getCode());
                }
                // String.getBytes without arguments uses the platform default charset.
                this.newPin = newPin.getBytes();

                state = SessionState.AwaitingChangePinVerify;
                sendVerifyPin(oldPin);
                break;

            case PROXY_DEVICE:
                // Forwards one embedded client command to SSMS unchanged; only one may be
                // outstanding.
                if (state != SessionState.SessionEstablished) {
                    throw new CommException(ErrorSource.VIRTUAL_DEVICE,
                            DeviceErrorCode.ERROR_UNEXPECTED_COMMAND_STATE_PROXY_DEVICE.getCode());
                }

                if (in.getStatus() != CommandStatus.OK) {
                    throw new CommException(ErrorSource.VIRTUAL_DEVICE,
                            DeviceErrorCode.ERROR_UNEXPECTED_COMMAND_STATUS_PROXY_DEVICE.getCode());
                }

                tlvIterator = in.getParameters().iterator();
                byte[] embeddedCommand;
                try {
                    embeddedCommand = TlvCodec.getByteArray(EMBEDDED_COMMAND, tlvIterator);
                } catch (final Exception e) {
                    throw new CommException(ErrorSource.VIRTUAL_DEVICE,
                            DeviceErrorCode.ERROR_INVALID_PARAMETERS_PROXY_DEVICE.getCode());
                }
                Packet proxyServerPacket = buildRequest(MessageType.PROXY_SERVER);
                proxyServerPacket.setStatus(CommandStatus.OK);
                proxyServerPacket.setDirection(Direction.REQUEST);
                proxyServerPacket.setSource(Endpoint.DEVICE);
                proxyServerPacket.setDestination(Endpoint.SSMS);
                proxyServerPacket.addParameter(EMBEDDED_COMMAND, embeddedCommand);
                // Only one proxied command can be outstanding at a time; PROXY_SERVER is accepted
                // only in this state and returns the session to established. The state is set
                // before the dispatch, so a reply that arrives during dispatchMessage finds it.
                state = SessionState.ProxyDevice;
                dispatchMessage(proxyServerPacket);
                break;

            case PROXY_SERVER:
                // Relays the embedded response from SSMS back to the client and ends the proxy
                // exchange.
                if (state != SessionState.ProxyDevice) {
                    throw new CommException(ErrorSource.VIRTUAL_DEVICE,
                            DeviceErrorCode.ERROR_UNEXPECTED_COMMAND_STATE_PROXY_SERVER.getCode());
                }

                if (in.getStatus() != CommandStatus.OK) {
                    throw new CommException(ErrorSource.VIRTUAL_DEVICE,
                            DeviceErrorCode.ERROR_UNEXPECTED_COMMAND_STATUS_PROXY_SERVER.getCode());
                }

                tlvIterator = in.getParameters().iterator();
                byte[] embeddedResponse;
                try {
                    embeddedResponse = TlvCodec.getByteArray(EMBEDDED_RESPONSE, tlvIterator);
                } catch (final Exception e) {
                    throw new CommException(ErrorSource.VIRTUAL_DEVICE,
                            DeviceErrorCode.ERROR_INVALID_PARAMETERS_PROXY_SERVER.getCode());
                }

                Packet proxyDevicePacket = buildRequest(MessageType.PROXY_DEVICE);
                proxyDevicePacket.setStatus(CommandStatus.OK);
                proxyDevicePacket.setDirection(Direction.RESPONSE);
                proxyDevicePacket.setSource(Endpoint.DEVICE);
                proxyDevicePacket.setDestination(Endpoint.CLIENT);
                proxyDevicePacket.addParameter(EMBEDDED_RESPONSE, embeddedResponse);
                sendEncoded(parentChannel, proxyDevicePacket);
                state = SessionState.SessionEstablished;
                break;

            default:
                // Commands without a case here are refused.
                throw new CommException(ErrorSource.VIRTUAL_DEVICE,
                        DeviceErrorCode.ERROR_PACKAGE_PARSING_SWITCH_CASE.getCode());
        }

    }

    /**
     * Stores the device name with the certificate through UserDataStore, so initialize must have
     * set certificate. The name is logged before saving, and an IO failure gets the
     * save-preference code.
     */
    public final void savePreference(String deviceName) throws CommException {
        Logger.LOG.beginThreadBlock(logTag).appendCode(643).appendText(deviceName).newLine();
        try {
            UserDataStore.saveDeviceName(deviceName, certificate);
        } catch (final CertificateException e) {
            throw new CommException(ErrorSource.VIRTUAL_DEVICE, DeviceErrorCode.ERROR_DECRYPT_BYTE_ARRAY.getCode());
        } catch (final IOException e) {
            throw new CommException(ErrorSource.VIRTUAL_DEVICE,
                    DeviceErrorCode.DEVICE_ERROR_SET_DEVICE_SAVE_PREFERENCE.getCode());
        }

    }

    /**
     * Supplies the keys and moves both machines to their idle values; it must run before any
     * handshake. signatureKeyArray is decrypted with encryptionKey into sessionKey, and both
     * inputs are wiped afterwards, so callers must not reuse them.
     */
    public final void initialize(final X509Certificate cert,
                                 final byte[] signatureKeyArray,
                                 final byte[] encryptionKey,
                                 final PublicKey publicKey) throws CommException {
        // States are set first, so a failed decryption still leaves NoSession and Disconnected
        // with sessionKey unchanged, and the wipes below are then skipped.
        this.state = SessionState.NoSession;
        this.connectionState = ConnectionState.Disconnected;
        this.publicKey = publicKey;
        this.certificate = cert;
        sessionKey = decryptBytes(encryptionKey, signatureKeyArray);
        CryptoUtils.wipe(signatureKeyArray);
        CryptoUtils.wipe(encryptionKey);
    }

    @Override
    protected final ErrorSource errorSource() {
        // Errors raised by the base class are tagged as coming from the virtual device.
        return ErrorSource.VIRTUAL_DEVICE;
    }

    @Override
    public final void shutdown() {
        // Clears session data and keys before the inherited release runs.
        resetSession();
        release();
    }

    @Override
    protected final Endpoint getDestination() {
        // Identifies this handler as the DEVICE endpoint.
        return Endpoint.DEVICE;
    }
}
