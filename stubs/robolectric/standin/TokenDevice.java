// Stands in for the hardware token (the SDK's MIDENTITY device): a card reader named "mIDentity ..." paired with
// the phone over classic Bluetooth, on Robolectric's Bluetooth shadows, with the bit of the phone's Bluetooth service they lack.
package standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.UUID;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowBluetoothDevice;

import unnamed.AuthResult;
import unnamed.CommandStatus;
import unnamed.ConfirmationType;
import unnamed.CryptoUtils;
import unnamed.Direction;
import unnamed.Endpoint;
import unnamed.ErrorSource;
import unnamed.HidMessageType;
import unnamed.HidPacket;
import unnamed.MessageKind;
import unnamed.MessageType;
import unnamed.Packet;
import unnamed.PacketHeader;
import unnamed.Pkcs7Signer;
import unnamed.ProtocolChecker;
import unnamed.ProtocolCodec;
import unnamed.ScsiRequestType;
import unnamed.SecureChannel;
import unnamed.SecurityMode;
import unnamed.SsmsCryptoGuard;
import unnamed.TlvCodec;
import unnamed.TlvParser;
import unnamed.TlvTag;
import unnamed.VendorRequest;

/**
 * The token as the SDK reaches it (BluetoothDeviceConnection over ByteChannel). {@link #start()}
 * switches the phone's Bluetooth on and pairs the token with it; the token then answers the
 * phone's inquiry (Robolectric's adapter only notes that one runs, so the token sends the
 * broadcasts the Bluetooth service would) and takes the RFCOMM socket the SDK opens.
 * <p>
 * On the link it speaks the SDK's framing (HidPacket reports, one per read) and link cipher
 * (SecureChannel keyed by the challenge it gives): it answers the vendor requests (challenge,
 * serial number, versions, battery, the text of its display parameter) and the client's packets
 * with its own state: its PIN and tries (checked here), the SSMS chain links the client loads
 * (the ASM key wraps its session keys), its key pair and, once activated, the certificate the
 * SSMS issued for it. What it has for the SSMS goes back through the phone, which sends it on.
 * A transaction or a message for its display waits for one of its two buttons ({@link #press}).
 */
public class TokenDevice {

	private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private static final int TRIES = 3;
	/** This token's kind (DEVICE_TYPE); the virtual device is 1. */
	private static final int DEVICE_TYPE = 2;
	private static final byte[] ACK = {'S', 0};
	private static final byte[] FIRMWARE = "mIDentity V1.05".getBytes(StandardCharsets.US_ASCII);
	private static final byte[] BLUETOOTH = "BT V2.10".getBytes(StandardCharsets.US_ASCII);

	private final String name;
	private final String serialNumber;
	private final BluetoothAdapter adapter;
	private final BluetoothDevice device;
	private final KeyPair keys = CryptoUtils.generateKeyPair();
	private final SecureRandom random = new SecureRandom();

	private final String puk;
	private volatile String pin;
	/** A new card's transport PIN, which sets its first PIN; the card has no PIN until then. */
	private String transportPin;
	private volatile int tries = TRIES;
	private volatile X509Certificate certificate;
	private X509Certificate ca;
	private X509Certificate asm;
	private String displayText = "";

	private volatile boolean running;
	private Thread thread;
	private volatile BluetoothSocket socket;
	private volatile MessageType dropOn;

	// the link
	private OutputStream toPhone;
	private InputStream fromPhone;
	private InputStream phoneSide;
	private SecureChannel cipher;
	private SsmsCryptoGuard clientGuard;
	private SsmsCryptoGuard ssmsGuard;

	// a session
	private TlvParser.Tlv[] hello;
	private String userId;
	private int loginTimeout;
	private byte[] loginOtp;
	private volatile String shown;
	private boolean shownIsTransaction;
	private long shownUntil;
	private volatile Boolean pressed;

	/** A token of that name (it starts with "mIDentity") whose card has that PIN and PUK, and no certificate yet. */
	public TokenDevice(String name, String pin, String puk) {
		this.name = name;
		this.pin = pin;
		this.puk = puk;
		this.serialNumber = "TK" + (10000000 + random.nextInt(90000000));
		adapter = BluetoothAdapter.getDefaultAdapter();
		device = adapter.getRemoteDevice("00:1B:DC:40:71:" + String.format("%02X", random.nextInt(256)));
		Shadows.shadowOf(device).setName(name);
	}

	/** A new token of that name: its card has only that transport PIN (its owner sets the PIN), and that PUK. */
	public static TokenDevice withTransportPin(String name, String transportPin, String puk) {
		TokenDevice token = new TokenDevice(name, null, puk);
		token.transportPin = transportPin;
		return token;
	}

	public String getName() {
		return name;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	/** The certificate the SSMS issued to this token's key, or null before its activation. */
	public X509Certificate getCertificate() {
		return certificate;
	}

	/** The phone's Bluetooth on, this token paired with it and in range. */
	public void start() {
		adapter.enable();
		Shadows.shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
		Shadows.shadowOf(adapter).setBondedDevices(Collections.singleton(device));
		newSocket();
		running = true;
		thread = new Thread(this::run, "token");
		thread.setDaemon(true);
		thread.start();
	}

	/** Out of range for good. */
	public void stop() throws InterruptedException {
		running = false;
		thread.interrupt();
		thread.join(2000);
	}

	/** True while the phone has a link to the token. */
	public boolean isLinked() {
		return socket.isConnected();
	}

	/** The text on the token's display: a transaction or a message waiting for a button, or null. */
	public String shown() {
		return shown;
	}

	/** One of the token's buttons: OK (true) or cancel, for what its display shows. */
	public void press(boolean ok) {
		pressed = ok;
	}

	/** The card's PIN blocked, as after wrong PINs (its PUK unblocks it). */
	public void blockPin() {
		tries = 0;
	}

	/** The link breaks when the phone next sends the token this command (it is taken out of range meanwhile). */
	public void dropLinkOn(MessageType command) {
		dropOn = command;
	}

	// ---- Bluetooth ----

	/** A socket for the next link: Robolectric hands the SDK one socket until it is reset. */
	private void newSocket() {
		try {
			ShadowBluetoothDevice.reset();
			socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private void run() {
		while (running) {
			try {
				if (adapter.isDiscovering()) {
					inquiry();
				}
				if (socket.isConnected()) {
					link();
				}
				Thread.sleep(10);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** Answers an inquiry as the phone's Bluetooth service reports it: started, this token found, finished. */
	private void inquiry() throws InterruptedException {
		Thread.sleep(200);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
		// Android always puts EXTRA_CLASS in an ACTION_FOUND broadcast, next to EXTRA_DEVICE; this
		// one carries only the device and its name, so a receiver that reads the class gets null
		// here.
		Intent found = new Intent(BluetoothDevice.ACTION_FOUND);
		found.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
		found.putExtra(BluetoothDevice.EXTRA_NAME, name);
		RuntimeEnvironment.getApplication().sendBroadcast(found);
		// The inquiry is ended as soon as this one token is reported, unlike a real inquiry, which
		// runs on by itself for about twelve seconds and can report other devices.
		adapter.cancelDiscovery();
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
	}

	/** Serves the link the phone opened until the phone closes it or it drops; then waits for the next. */
	private void link() throws InterruptedException {
		BluetoothSocket linked = socket;
		toPhone = Shadows.shadowOf(linked).getInputStreamFeeder();
		fromPhone = Shadows.shadowOf(linked).getOutputStreamSink();
		try {
			phoneSide = linked.getInputStream();
			clientGuard = guard(new byte[32]);
			cipher = null;
			while (running && linked.isConnected()) {
				if (fromPhone.available() == 0) {
					Thread.sleep(2);
					continue;
				}
				int[] kind = new int[1];
				byte[] message = receive(kind);
				if (kind[0] == 1) {
					vendor(message);
				} else if (!asm(message)) {
					RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED)
							.putExtra(BluetoothDevice.EXTRA_DEVICE, device));
					break;
				}
			}
		} catch (InterruptedException e) {
			throw e;
		} catch (Exception e) {
			System.err.println("token stand-in: " + e);
		} finally {
			try {
				toPhone.close();
			} catch (IOException e) {
				// gone already
			}
			newSocket();
		}
	}

	/** The next message the phone sends: its kind (0 payload, 1 vendor request, 2 packet) and its data. */
	private byte[] receive(int[] kind) throws Exception {
		byte[] first = take(3);
		kind[0] = first[0];
		int length = (first[1] & 0xFF) << 8 | first[2] & 0xFF;
		HidPacket message = new HidPacket(ErrorSource.HARDWARE_DEVICE);
		message.append(concat(first, take(Math.min(64, 3 + length) - 3)));
		for (int left = length - 61; left > 0; left -= 63) {
			message.append(take(Math.min(64, 1 + left)));
		}
		return message.getData();
	}

	/** The next bytes the phone sent (waiting for them; the phone writes each report whole). */
	private byte[] take(int count) throws IOException, InterruptedException {
		while (fromPhone.available() < count) {
			if (!socket.isConnected() && fromPhone.available() == 0) {
				throw new IOException("link closed");
			}
			Thread.sleep(1);
		}
		byte[] bytes = new byte[count];
		fromPhone.read(bytes, 0, count);
		return bytes;
	}

	/** Sends one report and waits until the phone has read it, so each of its reads gets one report. */
	private void send(byte[] report) throws IOException, InterruptedException {
		toPhone.write(report);
		toPhone.flush();
		while (phoneSide.available() > 0 && socket.isConnected()) {
			Thread.sleep(1);
		}
	}

	private void sendMessage(HidMessageType type, byte[] data) throws IOException, InterruptedException {
		HidPacket packet = new HidPacket(ErrorSource.HARDWARE_DEVICE);
		packet.setMessage(type, data);
		for (byte[] report; (report = packet.nextChunk()) != null;) {
			send(report);
		}
	}

	/** A vendor request: its data as they are, then the status report. */
	private void vendor(byte[] request) throws Exception {
		int type = request[0] & 0xFF;
		int code = request[1] & 0xFF;
		int parameter = (request[4] & 0xFF) << 8 | request[5] & 0xFF;
		byte[] data;
		if (type == ScsiRequestType.SCSI_VR_REQUEST_OUT.getCode() && code == VendorRequest.VR_SET_PARAMETER.getCode()) {
			// the parameter block follows as a payload: its tag (2 bytes), length and text
			byte[] block = receive(new int[1]);
			displayText = new String(block, 3, block[2] & 0xFF, StandardCharsets.UTF_8);
			send(ACK);
			return;
		} else if (type == ScsiRequestType.HID_SCSI_COMMAND_REQUEST_SENSE.getCode()) {
			data = new byte[] {0};
		} else if (code == VendorRequest.VR_GET_CHALLENGE.getCode()) {
			data = new byte[16];
			random.nextBytes(data);
			cipher = new SecureChannel(ErrorSource.HARDWARE_DEVICE, data);
		} else if (code == VendorRequest.VR_GET_SERIAL_NUMBER.getCode()) {
			data = serialNumber.getBytes(StandardCharsets.UTF_16LE);
		} else if (code == VendorRequest.VR_GET_PRODUCT_ID.getCode()) {
			data = new byte[] {0x71, 0x40};
		} else if (code == VendorRequest.VR_GET_PARAMETER_LENGTH.getCode()) {
			int length = displayText.getBytes(StandardCharsets.UTF_8).length;
			data = new byte[] {(byte) (length >> 8), (byte) length};
		} else if (code == VendorRequest.VR_GET_PARAMETER.getCode()) {
			data = parameter == 3 ? FIRMWARE : parameter == 0xDF09 ? BLUETOOTH : displayText.getBytes(StandardCharsets.UTF_8);
		} else if (code == VendorRequest.VR_CHECK_BATTERY.getCode()) {
			data = new byte[] {90};
		} else {
			throw new IOException("vendor request " + type + "/" + code);
		}
		send(data);
		send(ACK);
	}

	// ---- the client's and the SSMS's packets ----

	/** One packet through the link cipher; false when the link drops instead of an answer. */
	private boolean asm(byte[] data) throws Exception {
		byte[] bytes = cipher.decrypt(data);
		PacketHeader header = ProtocolCodec.parseHeader(bytes);
		MessageType command = MessageType.fromCode(header.getCommand());
		if (command == dropOn) {
			dropOn = null;
			return false;
		}
		final SsmsCryptoGuard in = header.getSource() == Endpoint.SSMS ? ssmsGuard : clientGuard;
		Packet packet = ProtocolCodec.parseMessage(bytes, () -> in);
		Iterator<TlvParser.Tlv> parameters = packet.getParameters().iterator();
		Packet answer = header.getSource() == Endpoint.SSMS ? fromServer(command, packet, parameters) : fromClient(command, packet, parameters);
		final SsmsCryptoGuard out = answer.getDestination() == Endpoint.SSMS ? ssmsGuard : clientGuard;
		byte[] reply = ProtocolCodec.encodeMessage(answer, () -> out);
		if (command == MessageType.DEVICE_RESET || command == MessageType.DISCONNECT) {
			// the client starts its counters over after these, and so does the token
			clientGuard = guard(new byte[32]);
		}
		sendMessage(HidMessageType.HID_MESSAGE_TYPE_ASM, cipher.encrypt(reply));
		return true;
	}

	private Packet fromClient(MessageType command, Packet in, Iterator<TlvParser.Tlv> parameters) throws Exception {
		Packet reply;
		switch (command) {
		case DEVICE_RESET:
			endSession();
			return toClient(MessageType.DEVICE_RESET, Direction.RESPONSE, CommandStatus.OK);
		case EXCHANGE_PROPERTIES:
			if (!ProtocolChecker.isAstDevice(TlvCodec.getByteArray(TlvTag.CAPABILITIES, parameters))) {
				return toClient(command, Direction.RESPONSE, CommandStatus.UNKNOWN_VERSION);
			}
			reply = toClient(command, Direction.RESPONSE, CommandStatus.OK);
			reply.addParameter(TlvTag.DEVICE_TYPE, DEVICE_TYPE);
			reply.addParameter(TlvTag.CAPABILITIES, ProtocolChecker.astDeviceBytes());
			return reply;
		case CHECK_PIN:
			reply = toClient(command, Direction.RESPONSE, CommandStatus.OK);
			// the card's state as SmartCardStatus codes it: blocked, a PIN needed (a new card), or the PIN is set
			reply.addParameter(TlvTag.PIN_STATE, tries == 0 ? 0x10 : pin == null ? 0x02 : 0x0F);
			reply.addParameter(TlvTag.PIN_MIN_LENGTH, 6);
			reply.addParameter(TlvTag.PIN_MAX_LENGTH, 8);
			reply.addParameter(TlvTag.PUK_MIN_LENGTH, 8);
			reply.addParameter(TlvTag.PUK_MAX_LENGTH, 8);
			return reply;
		case LOAD_CERTIFICATE_CHAIN_LINK:
			// the SSMS CA first, then the ASM's certificate it issued
			X509Certificate link = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
					new ByteArrayInputStream(TlvCodec.getByteArray(TlvTag.CARDHOLDER_CERTIFICATE, parameters)));
			if (ca == null || asm != null) {
				ca = link;
				asm = null;
			} else {
				try {
					link.verify(ca.getPublicKey());
				} catch (Exception e) {
					reply = toClient(command, Direction.RESPONSE, CommandStatus.NEGATIVE_STATUS);
					reply.addParameter(TlvTag.ALERT_ERROR_CODE, CommandStatus.NEGATIVE_STATUS.getCode());
					reply.addParameter(TlvTag.ALERT_SUB_SYSTEM, ErrorSource.HARDWARE_DEVICE.getCode());
					return reply;
				}
				asm = link;
			}
			return toClient(command, Direction.RESPONSE, CommandStatus.OK);
		case GET_CERTIFICATE:
			if (certificate == null) {
				return toClient(command, Direction.RESPONSE, CommandStatus.NO_CERTIFICATE_FOUND);
			}
			reply = toClient(command, Direction.RESPONSE, CommandStatus.OK);
			reply.addParameter(TlvTag.CERTIFICATE, certificate.getEncoded());
			return reply;
		case START_DEVICE_HELLO:
			return startHello(parameters);
		case ACTIVATIONCODE_DIALOG:
			// the activation code for a certificate to this token's key, under the user id
			Packet activation = helloToServer();
			String user = TlvCodec.getString(TlvTag.USER_ID, parameters);
			activation.addParameter(TlvTag.USER_ID, user);
			activation.addParameter(TlvTag.ACTIVATION_CODE, TlvCodec.getString(TlvTag.ACTIVATION_CODE, parameters));
			activation.addParameter(TlvTag.CERTIFICATE, CryptoUtils.createCertificateRequest(keys, user));
			return activation;
		case CHANGE_PIN:
			// a new PIN with the PUK (an unblock) or with the current one
			String newPin = TlvCodec.getString(TlvTag.NEW_PIN, parameters);
			String givenPuk = TlvCodec.getString(TlvTag.PUK, parameters);
			String current = TlvCodec.getString(TlvTag.PIN, parameters);
			boolean unblock = givenPuk != null && !givenPuk.isEmpty();
			boolean right = unblock ? givenPuk.equals(puk) : tries > 0 && pin.equals(current);
			if (right) {
				pin = newPin;
				tries = TRIES;
			} else if (!unblock) {
				tries = Math.max(0, tries - 1);
			}
			reply = toClient(command, Direction.RESPONSE, right ? CommandStatus.OK : CommandStatus.INVALID_PIN);
			reply.addParameter(TlvTag.RETRY_COUNTER, tries);
			return reply;
		case HANDLE_TRANSPORT_PIN:
			// a new card's first PIN, given with its transport PIN (in the PUK's place); wrong ones count as wrong PINs
			String given = TlvCodec.getString(TlvTag.PUK, parameters);
			String first = TlvCodec.getString(TlvTag.PIN, parameters);
			boolean taken = pin == null && tries > 0 && transportPin.equals(given);
			if (taken) {
				pin = first;
				tries = TRIES;
			} else {
				tries = Math.max(0, tries - 1);
			}
			return toClient(command, Direction.RESPONSE, taken ? CommandStatus.OK : CommandStatus.INVALID_PIN);
		case GET_LOGIN_OTP:
			reply = toClient(command, Direction.RESPONSE, CommandStatus.OK);
			reply.addParameter(TlvTag.USER_ID, userId);
			reply.addParameter(TlvTag.TIMEOUT_VALUE, loginTimeout);
			reply.addParameter(TlvTag.LOGIN_OTP, loginOtp);
			return reply;
		case POLL:
			return poll();
		case DISPLAY_MESSAGE_DIALOG:
		case DISPLAY_MESSAGE_ACKNOWLEDGEMENT:
			// the message was shown (by the app, or here and acknowledged): the SSMS is told
			reply = toServer(MessageType.DISPLAY_MESSAGE, in.getStatus());
			reply.setDirection(Direction.RESPONSE);
			return reply;
		case DISCONNECT:
			endSession();
			return toClient(MessageType.DISCONNECT, Direction.RESPONSE, CommandStatus.OK);
		default:
			throw new IOException("no handler for " + command + " from the client");
		}
	}

	/** The client's hello with the PIN: checked here; then the SSMS hello, or the activation when there is no certificate. */
	private Packet startHello(Iterator<TlvParser.Tlv> parameters) throws Exception {
		hello = new TlvParser.Tlv[11];
		for (int i = 0; i < hello.length; i++) {
			hello[i] = parameters.next();
		}
		String entered = (String) hello[6].value;
		if (tries == 0 || !entered.equals(pin)) {
			tries = Math.max(0, tries - 1);
			Packet reply = toClient(MessageType.START_DEVICE_HELLO, Direction.RESPONSE, CommandStatus.INVALID_PIN);
			reply.addParameter(TlvTag.RETRY_COUNTER, tries);
			return reply;
		}
		tries = TRIES;
		if (certificate == null) {
			Packet dialog = toClient(MessageType.ACTIVATIONCODE_DIALOG, Direction.REQUEST, CommandStatus.OK);
			dialog.addParameter(TlvTag.ACTIVATION_DIALOG_REASON, AuthResult.OK.getCode());
			return dialog;
		}
		Packet login = helloToServer();
		login.addParameter(TlvTag.CERT_SERIAL_NUMBER, certificate.getSerialNumber().toByteArray());
		login.addParameter(TlvTag.CERT_ISSUER, certificate.getIssuerX500Principal().getName("RFC2253"));
		login.addParameter(TlvTag.LOCALE, hello[1].value);
		login.addParameter(TlvTag.SHORT_OTP, hello[2].value);
		login.addParameter(TlvTag.DEVICE_TYPE, DEVICE_TYPE);
		login.addParameter(TlvTag.CLIENT_TYPE, hello[3].value);
		login.addParameter(TlvTag.CLIENT_VERSION, hello[4].value);
		login.addParameter(TlvTag.DEVICE_VERSION, new byte[] {1, 5, 0, 0, 2, 10});
		login.addParameter(TlvTag.CLIENT_OS_VERSION, hello[7].value);
		login.addParameter(TlvTag.CLIENT_DEVICE, hello[8].value);
		login.addParameter(TlvTag.CLIENT_RISKS, hello[9].value);
		login.addParameter(TlvTag.APP_NAME, hello[10].value);
		return login;
	}

	/** The token's hello to the SSMS: a new session key, wrapped for the ASM key of the chain link. */
	private Packet helloToServer() throws Exception {
		ssmsGuard = guard(Endpoint.DEVICE.getKey());
		byte[] sessionKey = new byte[32];
		random.nextBytes(sessionKey);
		ssmsGuard.setSessionKey(sessionKey);
		Packet hello = toServer(MessageType.DEVICE_HELLO, CommandStatus.OK);
		hello.setPayload(CryptoUtils.encrypt(asm.getPublicKey(), sessionKey));
		return hello;
	}

	/** The client polls while the display waits for a button; a pressed one (or the time out) gives the answer. */
	private Packet poll() throws Exception {
		Boolean ok = pressed;
		boolean late = shownIsTransaction && System.currentTimeMillis() > shownUntil;
		if (shown == null || ok == null && !late) {
			return toClient(MessageType.POLL, Direction.RESPONSE, CommandStatus.OK);
		}
		String text = shown;
		shown = null;
		pressed = null;
		if (!shownIsTransaction) {
			return toClient(MessageType.DISPLAY_MESSAGE_ACKNOWLEDGEMENT, Direction.REQUEST, CommandStatus.OK);
		}
		Packet answer = toServer(MessageType.TRANSACTION, ok == null ? CommandStatus.USER_CONFIRMATION_TIMEOUT
				: ok ? CommandStatus.OK : CommandStatus.USER_CANCEL);
		answer.setDirection(Direction.RESPONSE);
		if (ok != null && ok) {
			byte[] signature = CryptoUtils.sign(keys.getPrivate(), text.getBytes(StandardCharsets.UTF_8));
			answer.addParameter(TlvTag.PKCS7_DATA, new Pkcs7Signer().sign(text, certificate, signature));
		}
		return answer;
	}

	private Packet fromServer(MessageType command, Packet in, Iterator<TlvParser.Tlv> parameters) throws Exception {
		Packet reply;
		switch (command) {
		case SERVER_HELLO:
			if (in.getStatus() == CommandStatus.OK) {
				// the login: the OTP signed with the token's key, the session going on with the server's key
				userId = TlvCodec.getString(TlvTag.USER_ID, parameters);
				loginTimeout = TlvCodec.getInteger(TlvTag.TIMEOUT_VALUE, parameters);
				loginOtp = TlvCodec.getByteArray(TlvTag.LOGIN_OTP, parameters);
				TlvCodec.getByteArray(TlvTag.SERVER_VERSION, parameters);
				ssmsGuard.rekey(TlvCodec.getByteArray(TlvTag.AES2, parameters));
				reply = toServer(MessageType.DEVICE_SIGNATURE, CommandStatus.OK);
				reply.addParameter(TlvTag.CLIENT_CHECKSUM, hello[5].value);
				reply.addParameter(TlvTag.SIGNATURE_PKCS_1_5, CryptoUtils.sign(keys.getPrivate(), loginOtp));
				return reply;
			} else if (in.getStatus() == CommandStatus.ACTIVATION_SUCCESSFUL) {
				certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
						new ByteArrayInputStream(TlvCodec.getByteArray(TlvTag.CERTIFICATE, parameters)));
				return toClient(MessageType.START_DEVICE_HELLO, Direction.RESPONSE, CommandStatus.ACTIVATION_SUCCESSFUL);
			} else if (in.getStatus() == CommandStatus.ACTIVATION_CODE_EXPIRED) {
				return toClient(MessageType.START_DEVICE_HELLO, Direction.RESPONSE, CommandStatus.ACTIVATION_CODE_EXPIRED);
			}
			reply = toClient(MessageType.ACTIVATIONCODE_DIALOG, Direction.REQUEST, CommandStatus.OK);
			reply.addParameter(TlvTag.ACTIVATION_DIALOG_REASON, AuthResult.PREVIOUS_CREDENTIALS_WRONG.getCode());
			return reply;
		case DEVICE_SIGNATURE:
			return toClient(MessageType.START_DEVICE_HELLO, Direction.RESPONSE, CommandStatus.OK);
		case TRANSACTION:
			// shown on the display, confirmed with a button (the client polls for it)
			String text = TlvCodec.getString(TlvTag.DISPLAY_MESSAGE, parameters);
			int timeout = TlvCodec.getInteger(TlvTag.TIMEOUT_VALUE, parameters);
			show(text, true, timeout);
			reply = toClient(MessageType.DISPLAY_TRANSACTION_DIALOG, Direction.REQUEST, CommandStatus.OK);
			reply.addParameter(TlvTag.DISPLAY_MESSAGE, text);
			reply.addParameter(TlvTag.TIMEOUT_VALUE, timeout);
			reply.addParameter(TlvTag.CONFIRMATION_TYPE, ConfirmationType.HARDWARE_CONFIRMATION.getCode());
			return reply;
		case DISPLAY_MESSAGE:
			String message = TlvCodec.getString(TlvTag.DISPLAY_MESSAGE, parameters);
			int kind = TlvCodec.getInteger(TlvTag.MESSAGE_TYPE, parameters);
			if (kind == MessageKind.DISPLAYED_ON_HARDWARE.getCode()) {
				show(message, false, 0);
			}
			reply = toClient(MessageType.DISPLAY_MESSAGE_DIALOG, Direction.REQUEST, CommandStatus.OK);
			reply.addParameter(TlvTag.DISPLAY_MESSAGE, message);
			reply.addParameter(TlvTag.MESSAGE_TYPE, kind);
			return reply;
		default:
			throw new IOException("no handler for " + command + " from the SSMS");
		}
	}

	private void show(String text, boolean transaction, int timeoutSeconds) {
		pressed = null;
		shownIsTransaction = transaction;
		shownUntil = System.currentTimeMillis() + 1000L * timeoutSeconds;
		shown = text;
	}

	private void endSession() {
		hello = null;
		userId = null;
		loginOtp = null;
		shown = null;
		ssmsGuard = null;
	}

	/** A packet for the client: with the MAC the client checks on the token's packets (none on a reset). */
	private static Packet toClient(MessageType type, Direction direction, CommandStatus status) {
		Packet packet = new Packet(ProtocolCodec.ProtocolVersion.Version_2, type.getCode(), false,
				type == MessageType.DEVICE_RESET ? SecurityMode.NO : SecurityMode.MAC);
		packet.setDirection(direction);
		packet.setSource(Endpoint.DEVICE);
		packet.setDestination(Endpoint.CLIENT);
		packet.setStatus(status);
		return packet;
	}

	private static Packet toServer(MessageType type, CommandStatus status) {
		Packet packet = new Packet(ProtocolCodec.ProtocolVersion.Version_2, type);
		packet.setSource(Endpoint.DEVICE);
		packet.setDestination(Endpoint.SSMS);
		packet.setStatus(status);
		return packet;
	}

	/** The token's guard: its endpoint's key, MACs with the given key (the client's own for the client, its endpoint's for the SSMS). */
	private static SsmsCryptoGuard guard(byte[] macKey) throws Exception {
		SsmsCryptoGuard guard = new SsmsCryptoGuard(Endpoint.DEVICE.getKey(), CryptoUtils.PROVIDER);
		guard.setMacKey(macKey);
		return guard;
	}

	private static byte[] concat(byte[] a, byte[] b) {
		byte[] joined = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, joined, a.length, b.length);
		return joined;
	}
}
