// Stands in for the SDK's authentication server (the SSMS), which can't be had here.
// It speaks the SDK's own packets and keeps the users it registers while it runs; nothing in it is canned.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.security.auth.x500.X500Principal;

import org.spongycastle.asn1.ASN1Object;
import org.spongycastle.asn1.ASN1OctetString;
import org.spongycastle.asn1.cms.ContentInfo;
import org.spongycastle.asn1.cms.SignedData;
import org.spongycastle.asn1.cms.SignerInfo;
import org.spongycastle.jce.PKCS10CertificationRequest;
import org.spongycastle.x509.X509V3CertificateGenerator;

import unnamed.CommandStatus;
import unnamed.CryptoUtils;
import unnamed.Direction;
import unnamed.Endpoint;
import unnamed.MessageKind;
import unnamed.MessageType;
import unnamed.Packet;
import unnamed.PacketHeader;
import unnamed.ProtocolChecker;
import unnamed.ProtocolCodec;
import unnamed.SsmsCryptoGuard;
import unnamed.TlvCodec;
import unnamed.TlvParser;
import unnamed.TlvTag;

/**
 * A small HTTP server on 127.0.0.1 taking the SDK's packets as the native core stand-in sends
 * them: each packet is POSTed to /ssms and the reply packet is the body (an empty body when none is
 * owed); GET answers the reconnect probe. It uses the SDK's own framing (ProtocolCodec, TLVs,
 * counters, MAC, session keys), one SsmsCryptoGuard per peer and connection; a connection is told
 * apart by the cookie it is given.
 * <p>
 * Activation (APP_BINDING) takes the activation code the bank's OtpVerification issued to the
 * customer (the user id is the customer number with the app's one-digit suffix), issues the
 * binding certificate from the SSMS CA with the user id as its common name, and keeps the user: the
 * certificate, the device key and the PIN hash. Login (APP_STARTUP) checks the PIN hash and counts
 * wrong tries; the device's secure session (DEVICE_HELLO, DEVICE_SIGNATURE) gives the login OTP.
 * An idle client (CLIENT_IDLE) is held until a bid (CLIENT_BID) or the hold time ends, then given
 * the direction. A property the client gets or sets goes through its device (PROXY_SERVER) and is
 * kept per user. The handlers are picked by sender and command in {@link #handle}.
 * <p>
 * Transactions to confirm and messages to show are queued for a logged-in user through
 * {@link #queueTransaction} and {@link #queueMessage} (or the control path /control on the same
 * address, see {@link #control}); the user's idle client is given them, and what it answers is
 * recorded ({@link #getAnswer}).
 */
public class SsmsServer {

	public static final String PATH = "/ssms";
	/** The control path of a person or a test: queue a transaction or a message, read an answer. */
	public static final String CONTROL = "/control";
	private static final String KEYS = "stubs/data/ssms";
	private static final String COOKIE = "SSMS";
	private static final int UPDATE_TYPE_APP = 0;

	private final HttpServer server;
	private final BankService bank;
	private final PrivateKey caKey;
	private final X509Certificate caCertificate;
	private final PrivateKey asmKey;
	private final SecureRandom random = new SecureRandom();
	private final AtomicInteger connections = new AtomicInteger();
	private final AtomicInteger serials = new AtomicInteger(1000);
	private final Map<String, Link> links = new ConcurrentHashMap<String, Link>();
	/** The registered users by user id. */
	private final Map<String, User> users = new ConcurrentHashMap<String, User>();
	/** The activation codes a binding has used. */
	private final Set<String> usedCodes = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
	/** The QR code nonces issued and not yet taken. */
	private final Set<String> qrNonces = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
	/** The bid requesters' guards: each bid comes on a new connection, so they are told apart by their counters. */
	private final List<SsmsCryptoGuard> bidders = Collections.synchronizedList(new java.util.LinkedList<SsmsCryptoGuard>());
	/** The transactions and messages queued so far, by id. */
	private final Map<Integer, Pending> pending = new ConcurrentHashMap<Integer, Pending>();
	private final AtomicInteger pendingIds = new AtomicInteger();

	private volatile int maxTries = 3;
	private volatile int lockSeconds = 300;
	private volatile int codeLifetime = 600;
	private volatile int keepAlive = 30;
	private volatile Update update;
	private volatile boolean stopped;

	/** The server on the given port (0: a free one), checking activation codes with the given bank service. */
	public SsmsServer(int port, BankService bank) throws Exception {
		this(port, bank, new File(KEYS));
	}

	/** As above, with the directory of the SSMS keys (ca.key, ca.pem, asm.key). */
	public SsmsServer(int port, BankService bank, File keys) throws Exception {
		this.bank = bank;
		caKey = privateKey(new File(keys, "ca.key"));
		asmKey = privateKey(new File(keys, "asm.key"));
		InputStream in = Files.newInputStream(new File(keys, "ca.pem").toPath());
		try {
			caCertificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
		} finally {
			in.close();
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread thread = new Thread(r, "ssms");
			thread.setDaemon(true);
			return thread;
		}));
		server.createContext(PATH, this::exchange);
		server.createContext(CONTROL, this::control);
	}

	/** The address the native core posts to, e.g. http://127.0.0.1:8181/ssms (the setting ralririx.ssms.url). */
	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
	}

	public void start() {
		server.start();
	}

	/** Stops taking requests and lets the held ones go. */
	public void stop() {
		stopped = true;
		for (Link link : links.values()) {
			link.pushes.offer(direction());
		}
		server.stop(0);
	}

	/** Wrong PINs allowed before the user is locked (3 by default). */
	public void setMaxTries(int tries) {
		maxTries = tries;
	}

	/** How long a locked user stays locked (300 s by default). */
	public void setLockSeconds(int seconds) {
		lockSeconds = seconds;
	}

	/** How long after the bank issued it an activation code is taken (600 s by default). */
	public void setActivationCodeLifetime(int seconds) {
		codeLifetime = seconds;
	}

	/** Reports an update at each login from now on: necessary (the login ends) or available (it goes on). */
	public void setUpdate(boolean necessary, String downloadUrl, String infoUrl, int expiresInSeconds) {
		update = new Update(necessary, downloadUrl, infoUrl, expiresInSeconds);
	}

	/** No update is reported at login (the default). */
	public void clearUpdate() {
		update = null;
	}

	/** True while the user is registered: activated and not forgotten. */
	public boolean isRegistered(String userId) {
		return users.containsKey(userId);
	}

	/** The login OTP (hex) the user's last device session was given, or null. */
	public String getLoginOtp(String userId) {
		User user = users.get(userId);
		return user == null ? null : user.loginOtp;
	}

	/** The user's property of that key as text (UTF-8), or null. */
	public String getProperty(String userId, String key) {
		User user = users.get(userId);
		Property property = user == null ? null : user.properties.get(key);
		return property == null ? null : new String(property.value, StandardCharsets.UTF_8);
	}

	/** A new nonce for a QR code login, as the portal shows it: the property KS.qrcodeNonce takes it once. */
	public String issueQrNonce() {
		String nonce = hex(bytes(16));
		qrNonces.add(nonce);
		return nonce;
	}

	/** Drops the user's registration: its certificate is then unknown here. */
	public void forget(String userId) {
		users.remove(userId);
	}

	/**
	 * Queues a transaction for the user's logged-in client: its text, the seconds the user has to
	 * answer, whether the user confirms it and whether the PIN is asked for first. Returns its id
	 * for {@link #getAnswer}; throws IllegalStateException when the user has no client connected.
	 */
	public int queueTransaction(String userId, String text, int timeoutSeconds, boolean confirm, boolean pin) {
		Link link = client(userId);
		Packet transaction = new Packet(ProtocolCodec.ProtocolVersion.Version_2, MessageType.TRANSACTION);
		transaction.setDirection(Direction.REQUEST);
		transaction.setSource(Endpoint.SSMS);
		transaction.setDestination(Endpoint.DEVICE);
		transaction.addParameter(TlvTag.DISPLAY_MESSAGE, text);
		transaction.addParameter(TlvTag.TIMEOUT_VALUE, timeoutSeconds);
		transaction.addParameter(TlvTag.REQUIRES_USER_CONFIRMATION, confirm);
		transaction.addParameter(TlvTag.REQUIRES_PIN_ENTRY, pin);
		return push(link, text, transaction);
	}

	/**
	 * Queues a message for the user's logged-in client, of a kind INFORMATION, WARNING or ERROR.
	 * Returns its id for {@link #getAnswer}; throws IllegalStateException when the user has no
	 * client connected.
	 */
	public int queueMessage(String userId, String text, String kind) {
		Link link = client(userId);
		Packet message = new Packet(ProtocolCodec.ProtocolVersion.Version_2, MessageType.DISPLAY_MESSAGE);
		message.setDirection(Direction.REQUEST);
		message.setSource(Endpoint.SSMS);
		message.setDestination(Endpoint.DEVICE);
		message.addParameter(TlvTag.DISPLAY_MESSAGE, text);
		message.addParameter(TlvTag.MESSAGE_TYPE, MessageKind.valueOf(kind).getCode());
		return push(link, text, message);
	}

	/**
	 * What the client answered to a queued transaction or message, null while it is open: for a
	 * transaction ACCEPTED (signed by the user's key), DENIED, TIMED_OUT or BAD_SIGNATURE; for a
	 * message SHOWN or the status the device gave.
	 */
	public String getAnswer(int id) {
		Pending item = pending.get(id);
		return item == null ? null : item.answer;
	}

	/** Runs the stand-in by hand: [port, default 8181] [bank service port, default 8080]. */
	public static void main(String[] args) throws Exception {
		BankService bank = new BankService(args.length > 1 ? Integer.parseInt(args[1]) : 8080);
		bank.start();
		SsmsServer ssms = new SsmsServer(args.length > 0 ? Integer.parseInt(args[0]) : 8181, bank);
		ssms.start();
		System.out.println("SDK server stand-in at " + ssms.getUrl() + ", bank service stand-in at " + bank.getUrl());
		System.out.println("Point the app at them with -Dralririx.ssms.url=" + ssms.getUrl() + " -Dralririx.bank.url=" + bank.getUrl());
	}

	// ---- HTTP ----

	private void exchange(HttpExchange exchange) throws IOException {
		try {
			byte[] reply = new byte[0];
			int status = 200;
			if (exchange.getRequestMethod().equals("POST")) {
				Link link = link(exchange);
				try {
					reply = link.handle(exchange.getRequestBody().readAllBytes());
				} catch (Exception | LinkageError e) {
					// the client takes 503 as busy and doesn't send the packet again; the codec's
					// error log needs the Android platform, which a run by hand lacks
					System.err.println("SSMS stand-in: " + e);
					status = 503;
				}
			}
			exchange.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
			if (reply.length > 0) {
				OutputStream out = exchange.getResponseBody();
				out.write(reply);
				out.close();
			}
		} finally {
			exchange.close();
		}
	}

	/**
	 * The control path: POST /control/transaction?user=ID&text=TEXT&timeout=SECONDS[&confirm=false][&pin=true],
	 * POST /control/message?user=ID&text=TEXT[&type=INFORMATION|WARNING|ERROR] answer the id of
	 * what was queued; GET /control/answer?id=N answers what the client answered, or "open". A user
	 * without a client connected is 404.
	 */
	private void control(HttpExchange exchange) throws IOException {
		try {
			Map<String, String> query = new HashMap<String, String>();
			String raw = exchange.getRequestURI().getRawQuery();
			for (String pair : raw == null ? new String[0] : raw.split("&")) {
				String[] parts = pair.split("=", 2);
				query.put(URLDecoder.decode(parts[0], "UTF-8"), parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
			}
			String action = exchange.getRequestURI().getPath().substring(CONTROL.length());
			String body;
			int status = 200;
			try {
				if (action.equals("/transaction") && exchange.getRequestMethod().equals("POST")) {
					body = String.valueOf(queueTransaction(query.get("user"), query.get("text"), Integer.parseInt(query.get("timeout")),
							!"false".equals(query.get("confirm")), "true".equals(query.get("pin"))));
				} else if (action.equals("/message") && exchange.getRequestMethod().equals("POST")) {
					body = String.valueOf(queueMessage(query.get("user"), query.get("text"),
							query.containsKey("type") ? query.get("type") : MessageKind.INFORMATION.name()));
				} else if (action.equals("/answer")) {
					String answer = getAnswer(Integer.parseInt(query.get("id")));
					body = answer == null ? "open" : answer;
				} else {
					status = 404;
					body = "no such control call";
				}
			} catch (IllegalStateException e) {
				status = 404;
				body = e.getMessage();
			} catch (RuntimeException e) {
				status = 400;
				body = String.valueOf(e);
			}
			byte[] reply = (body + "\n").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(status, reply.length);
			OutputStream out = exchange.getResponseBody();
			out.write(reply);
			out.close();
		} finally {
			exchange.close();
		}
	}

	/** The connection the request's cookie names; a request without one opens a new connection. */
	private Link link(HttpExchange exchange) {
		String cookies = exchange.getRequestHeaders().getFirst("Cookie");
		if (cookies != null) {
			for (String cookie : cookies.split(";")) {
				String[] pair = cookie.trim().split("=", 2);
				Link link = pair.length == 2 && pair[0].equals(COOKIE) ? links.get(pair[1]) : null;
				if (link != null) {
					return link;
				}
			}
		}
		Link link = new Link(String.valueOf(connections.incrementAndGet()));
		links.put(link.id, link);
		exchange.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + link.id + "; Path=" + PATH);
		return link;
	}


	// ---- one connection ----

	/** One SDK component's connection: its peers' guards, and for a device session its user and pushes. */
	private final class Link {
		final String id;
		final Map<Endpoint, SsmsCryptoGuard> guards = new EnumMap<Endpoint, SsmsCryptoGuard>(Endpoint.class);
		/** What an idle client is given next. */
		final LinkedBlockingQueue<Packet> pushes = new LinkedBlockingQueue<Packet>();
		User user;
		byte[] loginOtp;
		/** The key the device session goes on with once the server's hello is out. */
		byte[] nextKey;
		volatile boolean client;
		/** The transaction and the message given to this connection's device and not answered yet. */
		Pending transaction;
		Pending message;

		Link(String id) {
			this.id = id;
		}

		byte[] handle(byte[] data) throws Exception {
			PacketHeader header = ProtocolCodec.parseHeader(data);
			Endpoint from = header.getSource();
			List<TlvParser.Tlv> parameters;
			synchronized (this) {
				if (header.getCommand() == MessageType.DEVICE_HELLO.getCode()) {
					guards.put(from, guard(from));
					parameters = deviceHello(header, data);
				} else if (from == Endpoint.BID_REQUESTER) {
					links.remove(id);
					return bid(header, data);
				} else {
					if (!guards.containsKey(from)) {
						guards.put(from, guard(from));
					}
					final SsmsCryptoGuard guard = guards.get(from);
					parameters = ProtocolCodec.parseMessage(data, () -> guard).getParameters();
				}
			}
			Packet reply = SsmsServer.this.handle(this, from, MessageType.fromCode(header.getCommand()), header, parameters.iterator());
			return reply == null ? new byte[0] : encode(reply);
		}

		/** DEVICE_HELLO carries the session key wrapped for the ASM key ahead of its data, which parseMessage doesn't take. */
		private List<TlvParser.Tlv> deviceHello(PacketHeader header, byte[] data) throws Exception {
			SsmsCryptoGuard guard = guards.get(header.getSource());
			int end = 16 + 256 + header.getChecksum();
			if (!guard.checkCounter(header.getRequestId(), data.length, header.getSource().getId())) {
				throw new IOException("repeated DEVICE_HELLO");
			}
			guard.beginMac();
			guard.macUpdate(data, end);
			if (data.length != end + 16 || !MessageDigest.isEqual(guard.finishMac(), Arrays.copyOfRange(data, end, end + 16))) {
				throw new IOException("DEVICE_HELLO: wrong MAC");
			}
			Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			rsa.init(Cipher.DECRYPT_MODE, asmKey);
			guard.setSessionKey(rsa.doFinal(data, 16, 256));
			byte[] body = Arrays.copyOfRange(data, 16 + 256, end);
			guard.startDecryption(header.getSource().getId(), header.getRequestId());
			guard.decrypt(body, body);
			guard.advanceReceiveCounter(data.length, header.getSource().getId());
			return TlvParser.parse(body, body.length);
		}

		/** Encodes a reply or push with the guard of its destination. */
		synchronized byte[] encode(Packet packet) throws Exception {
			final SsmsCryptoGuard guard = guards.get(packet.getDestination());
			byte[] data = ProtocolCodec.encodeMessage(packet, () -> guard);
			if (nextKey != null && packet.getDestination() == Endpoint.DEVICE) {
				guard.rekey(nextKey);
				nextKey = null;
			}
			return data;
		}
	}

	/** A guard of this server for one peer: the SSMS key, MACs with the peer's key. */
	private static SsmsCryptoGuard guard(Endpoint peer) throws Exception {
		SsmsCryptoGuard guard = new SsmsCryptoGuard(Endpoint.SSMS.getKey(), CryptoUtils.PROVIDER);
		guard.setMacKey(peer.getKey());
		return guard;
	}

	/**
	 * A bid for the direction: every idle client is given it, and the bidder is answered on its own
	 * connection. A bidder's guard lives across its connections; its first bid has counter 0.
	 */
	private byte[] bid(PacketHeader header, byte[] data) throws Exception {
		SsmsCryptoGuard guard = null;
		if (header.getRequestId() == 0) {
			guard = guard(Endpoint.BID_REQUESTER);
			bidders.add(0, guard);
		} else {
			synchronized (bidders) {
				for (SsmsCryptoGuard bidder : bidders) {
					try {
						if (bidder.checkCounter(header.getRequestId(), 0, Endpoint.BID_REQUESTER.getId())) {
							guard = bidder;
							break;
						}
					} catch (Exception e) {
						// another bidder's counter
					}
				}
			}
		}
		if (guard == null) {
			throw new IOException("CLIENT_BID from an unknown bidder");
		}
		final SsmsCryptoGuard bidder = guard;
		synchronized (bidder) {
			ProtocolCodec.parseMessage(data, () -> bidder);
			for (Link link : links.values()) {
				if (link.client && link.pushes.isEmpty()) {
					link.pushes.offer(direction());
				}
			}
			return ProtocolCodec.encodeMessage(reply(MessageType.CLIENT_BID, Endpoint.BID_REQUESTER, CommandStatus.OK), () -> bidder);
		}
	}

	// ---- the requests ----

	/** The reply to one request, or null when none is owed. */
	private Packet handle(Link link, Endpoint from, MessageType command, PacketHeader header, Iterator<TlvParser.Tlv> in) throws Exception {
		switch (from) {
		case APP_SDK:
			switch (command) {
			case EXCHANGE_CAPABILITIES:
				return capabilities(from);
			case APP_BINDING:
				return binding(in);
			case APP_STARTUP:
				return startup(in);
			case APP_REACTIVATION:
				return reactivation(in);
			case DISCONNECT:
				return disconnect(link, from);
			case ALERT:
				return alert(from, in);
			default:
				break;
			}
			break;
		case CLIENT:
			switch (command) {
			case EXCHANGE_CAPABILITIES:
				link.client = true;
				return capabilities(from);
			case CLIENT_IDLE:
				return idle(link);
			case TRANSACTION_ACKNOWLEDGEMENT:
				// the client is idle after its acknowledgement: it is held as an idle one
				return idle(link);
			case DISCONNECT:
				return disconnect(link, from);
			case ALERT:
				return alert(from, in);
			default:
				break;
			}
			break;
		case DEVICE:
			switch (command) {
			case DEVICE_HELLO:
				return serverHello(link, in);
			case DEVICE_SIGNATURE:
				return deviceSignature(link, in);
			case PROXY_SERVER:
				return proxy(link, in);
			case VERIFY_PIN:
				return verifyPin(link, in);
			case REGISTER_PIN:
				return registerPin(link, in);
			case TRANSACTION:
				return transactionAnswer(link, header, in);
			case DISPLAY_MESSAGE:
				return messageAnswer(link, header);
			default:
				break;
			}
			break;
		default:
			break;
		}
		throw new IOException("no handler for " + command + " from " + from);
	}

	private Packet capabilities(Endpoint to) {
		Packet reply = reply(MessageType.EXCHANGE_CAPABILITIES, to, CommandStatus.OK);
		reply.addParameter(TlvTag.CAPABILITIES, ProtocolChecker.astTypeBytes());
		return reply;
	}

	/**
	 * Activation: the code must be the one the bank issued to the customer, unused and within its
	 * lifetime. The certificate request's key gets a certificate with the user id as common name;
	 * an earlier registration of the user is replaced.
	 */
	private Packet binding(Iterator<TlvParser.Tlv> in) throws Exception {
		String userId = TlvCodec.getString(TlvTag.USER_ID, in);
		String code = TlvCodec.getString(TlvTag.ACTIVATION_CODE, in);
		byte[] pinHash = TlvCodec.getByteArray(TlvTag.HASH_PIN, in);
		byte[] request = TlvCodec.getByteArray(TlvTag.CERTIFICATE, in);
		CommandStatus status = activationCode(userId, code);
		if (status != CommandStatus.OK) {
			return reply(MessageType.APP_BINDING, Endpoint.APP_SDK, status);
		}
		User user = new User();
		user.id = userId;
		user.certificate = issue(userId, request);
		user.deviceKey = bytes(32);
		user.pinHash = pinHash;
		usedCodes.add(code);
		users.put(userId, user);
		Packet reply = reply(MessageType.APP_BINDING, Endpoint.APP_SDK, CommandStatus.OK);
		reply.addParameter(TlvTag.DEVICE_KEY, user.deviceKey);
		reply.addParameter(TlvTag.CERTIFICATE, user.certificate.getEncoded());
		return reply;
	}

	/** The certificate from the SSMS CA for the key of the certificate request (signed by it), the user id as common name. */
	private X509Certificate issue(String userId, byte[] request) throws Exception {
		PKCS10CertificationRequest csr = new PKCS10CertificationRequest(request);
		PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
				new X509EncodedKeySpec(csr.getCertificationRequestInfo().getSubjectPublicKeyInfo().getEncoded()));
		Signature proof = Signature.getInstance("SHA256withRSA");
		proof.initVerify(key);
		proof.update(csr.getCertificationRequestInfo().getEncoded());
		if (!proof.verify(csr.getSignature().getBytes())) {
			throw new IOException("the certificate request isn't signed by its key");
		}
		X509V3CertificateGenerator generator = new X509V3CertificateGenerator();
		generator.setSerialNumber(BigInteger.valueOf(serials.incrementAndGet()));
		generator.setIssuerDN(caCertificate.getSubjectX500Principal());
		generator.setSubjectDN(new X500Principal("CN=" + userId));
		generator.setNotBefore(new Date(System.currentTimeMillis() - 60000L));
		generator.setNotAfter(new Date(System.currentTimeMillis() + 2 * 365 * 86400000L));
		generator.setPublicKey(key);
		generator.setSignatureAlgorithm("SHA256WithRSAEncryption");
		return generator.generate(caKey);
	}

	/**
	 * Re-activation of a registered user: a new activation code for its customer and a new PIN for
	 * the certificate it has; the tries and any lock are cleared.
	 */
	private Packet reactivation(Iterator<TlvParser.Tlv> in) throws Exception {
		BigInteger serial = new BigInteger(TlvCodec.getByteArray(TlvTag.CERT_SERIAL_NUMBER, in));
		String issuer = TlvCodec.getString(TlvTag.CERT_ISSUER, in);
		String code = TlvCodec.getString(TlvTag.ACTIVATION_CODE, in);
		byte[] pinHash = TlvCodec.getByteArray(TlvTag.HASH_PIN, in);
		User user = user(serial, issuer);
		CommandStatus status = user == null ? CommandStatus.UNMAPPED_CERTIFICATE : activationCode(user.id, code);
		if (status == CommandStatus.INVALID_ACTIVATION_CODE) {
			// the re-activation's answer has no such status: a wrong code is a wrong credential
			status = CommandStatus.WRONG_CREDENTIALS;
		} else if (status == CommandStatus.OK) {
			synchronized (user) {
				user.pinHash = pinHash;
				user.wrongTries = 0;
				user.lockedUntil = 0;
			}
			usedCodes.add(code);
		}
		return reply(MessageType.APP_REACTIVATION, Endpoint.APP_SDK, status);
	}

	/** OK for the code the bank issued to the user's customer, unused and within its lifetime. */
	private CommandStatus activationCode(String userId, String code) {
		String customer = userId.substring(0, userId.length() - 1);
		String issued = bank.getActivationCode(customer);
		if (issued == null || !issued.equals(code) || usedCodes.contains(code)) {
			return CommandStatus.INVALID_ACTIVATION_CODE;
		}
		if (System.currentTimeMillis() - bank.getActivationCodeTime(customer) > 1000L * codeLifetime) {
			return CommandStatus.ACTIVATION_CODE_EXPIRED;
		}
		return CommandStatus.OK;
	}

	/**
	 * Login: an unknown certificate is reported; a locked user stays locked for the lock time; a
	 * wrong PIN hash counts a try, and the last allowed try locks. A good PIN clears the tries and
	 * gives the device key, with the update the server's data holds, if any.
	 */
	private Packet startup(Iterator<TlvParser.Tlv> in) throws Exception {
		BigInteger serial = new BigInteger(TlvCodec.getByteArray(TlvTag.CERT_SERIAL_NUMBER, in));
		String issuer = TlvCodec.getString(TlvTag.CERT_ISSUER, in);
		byte[] pinHash = TlvCodec.getByteArray(TlvTag.HASH_PIN, in);
		User user = user(serial, issuer);
		if (user == null) {
			return reply(MessageType.APP_STARTUP, Endpoint.APP_SDK, CommandStatus.UNMAPPED_CERTIFICATE);
		}
		synchronized (user) {
			long now = System.currentTimeMillis();
			if (user.lockedUntil != 0 && now >= user.lockedUntil) {
				user.lockedUntil = 0;
				user.wrongTries = 0;
			}
			if (user.lockedUntil == 0 && !MessageDigest.isEqual(user.pinHash, pinHash)) {
				user.wrongTries++;
				if (user.wrongTries < maxTries) {
					Packet reply = reply(MessageType.APP_STARTUP, Endpoint.APP_SDK, CommandStatus.WRONG_CREDENTIALS);
					reply.addParameter(TlvTag.RETRY_COUNTER, maxTries - user.wrongTries);
					return reply;
				}
				user.lockedUntil = now + 1000L * lockSeconds;
			}
			if (user.lockedUntil != 0) {
				Packet reply = reply(MessageType.APP_STARTUP, Endpoint.APP_SDK, CommandStatus.TEMPORARY_LOCKED);
				reply.addParameter(TlvTag.RETRY_COUNTER, 0);
				reply.addParameter(TlvTag.RETRY_AGAIN_DELAY, (int) ((user.lockedUntil - now + 999) / 1000));
				return reply;
			}
			user.wrongTries = 0;
		}
		Update pending = update;
		if (pending != null && pending.necessary) {
			Packet reply = reply(MessageType.APP_STARTUP, Endpoint.APP_SDK, CommandStatus.UPDATE_NECESSARY);
			reply.addParameter(TlvTag.DOWNLOAD_URL, pending.downloadUrl);
			reply.addParameter(TlvTag.UPDATE_TYPE, UPDATE_TYPE_APP);
			reply.addParameter(TlvTag.INFO_URL, pending.infoUrl);
			return reply;
		}
		Packet reply = reply(MessageType.APP_STARTUP, Endpoint.APP_SDK, pending == null ? CommandStatus.OK : CommandStatus.UPDATE_AVAILABLE);
		reply.addParameter(TlvTag.DEVICE_KEY, user.deviceKey);
		reply.addParameter(TlvTag.RETRY_COUNTER, maxTries);
		if (pending != null) {
			reply.addParameter(TlvTag.DOWNLOAD_URL, pending.downloadUrl);
			reply.addParameter(TlvTag.UPDATE_TYPE, UPDATE_TYPE_APP);
			reply.addParameter(TlvTag.EXPIRED_IN_SECONDS, pending.expiresInSeconds);
			reply.addParameter(TlvTag.INFO_URL, pending.infoUrl);
		}
		return reply;
	}

	/**
	 * The device's hello: its certificate names the user; the reply carries the login OTP to sign
	 * and the key (AES2) the session goes on with. A hardware token without a certificate says
	 * hello with the user id and activation code instead ({@link #tokenActivation}).
	 */
	private Packet serverHello(Link link, Iterator<TlvParser.Tlv> in) throws Exception {
		TlvParser.Tlv first = in.next();
		if (first.tag == TlvTag.USER_ID) {
			return tokenActivation(link, (String) first.value, in);
		}
		BigInteger serial = new BigInteger((byte[]) first.value);
		String issuer = TlvCodec.getString(TlvTag.CERT_ISSUER, in);
		link.user = user(serial, issuer);
		if (link.user == null) {
			return alert(Endpoint.CLIENT, CommandStatus.UNMAPPED_CERTIFICATE.getCode());
		}
		link.loginOtp = bytes(6);
		Packet reply = reply(MessageType.SERVER_HELLO, Endpoint.DEVICE, CommandStatus.OK);
		reply.addParameter(TlvTag.USER_ID, link.user.id);
		reply.addParameter(TlvTag.TIMEOUT_VALUE, keepAlive);
		reply.addParameter(TlvTag.LOGIN_OTP, link.loginOtp);
		reply.addParameter(TlvTag.SERVER_VERSION, new byte[] {1, 0, 0, 0, 0, 0});
		link.nextKey = bytes(32);
		reply.addParameter(TlvTag.AES2, link.nextKey);
		return reply;
	}

	/**
	 * A hardware token's activation: the code must be the one the bank issued to the user's
	 * customer, as for the app's; the token's certificate request gets a certificate with the user
	 * id as common name, which the user logs in with from now on (the token checks its PIN). The
	 * client starts its counters with this server over once its token is activated (when the token
	 * disconnects), so its guard here does too.
	 */
	private Packet tokenActivation(Link link, String userId, Iterator<TlvParser.Tlv> in) throws Exception {
		String code = TlvCodec.getString(TlvTag.ACTIVATION_CODE, in);
		byte[] request = TlvCodec.getByteArray(TlvTag.CERTIFICATE, in);
		CommandStatus status = activationCode(userId, code);
		if (status != CommandStatus.OK) {
			return reply(MessageType.SERVER_HELLO, Endpoint.DEVICE, status);
		}
		User user = new User();
		user.id = userId;
		user.certificate = issue(userId, request);
		usedCodes.add(code);
		users.put(userId, user);
		synchronized (link) {
			link.guards.put(Endpoint.CLIENT, guard(Endpoint.CLIENT));
		}
		Packet reply = reply(MessageType.SERVER_HELLO, Endpoint.DEVICE, CommandStatus.ACTIVATION_SUCCESSFUL);
		reply.addParameter(TlvTag.CERTIFICATE, user.certificate.getEncoded());
		return reply;
	}

	/** The device signed the login OTP with the key of its certificate: the OTP is then the user's login OTP. */
	private Packet deviceSignature(Link link, Iterator<TlvParser.Tlv> in) throws Exception {
		TlvCodec.getByteArray(TlvTag.CLIENT_CHECKSUM, in);
		byte[] signature = TlvCodec.getByteArray(TlvTag.SIGNATURE_PKCS_1_5, in);
		Signature verifier = Signature.getInstance("SHA256withRSA");
		verifier.initVerify(link.user.certificate.getPublicKey());
		verifier.update(link.loginOtp);
		if (!verifier.verify(signature)) {
			return alert(Endpoint.CLIENT, CommandStatus.WRONG_CREDENTIALS.getCode());
		}
		link.user.loginOtp = hex(link.loginOtp);
		return reply(MessageType.DEVICE_SIGNATURE, Endpoint.DEVICE, CommandStatus.OK);
	}

	// ---- properties ----

	/**
	 * A command the client sends this server through its device: the embedded GET_PROPERTY or
	 * SET_PROPERTY comes encoded with the connection's client guard, and the answer goes back
	 * embedded, encoded for the client. The properties are kept per user.
	 */
	private Packet proxy(Link link, Iterator<TlvParser.Tlv> in) throws Exception {
		byte[] embedded = TlvCodec.getByteArray(TlvTag.EMBEDDED_COMMAND, in);
		Packet command;
		synchronized (link) {
			final SsmsCryptoGuard guard = link.guards.get(Endpoint.CLIENT);
			command = ProtocolCodec.parseMessage(embedded, () -> guard);
		}
		MessageType type = MessageType.fromCode(command.getCommand());
		Iterator<TlvParser.Tlv> parameters = command.getParameters().iterator();
		Packet answer;
		if (type == MessageType.GET_PROPERTY) {
			answer = getProperty(link.user, parameters);
		} else if (type == MessageType.SET_PROPERTY) {
			answer = setProperty(link.user, parameters);
		} else {
			throw new IOException("no handler for " + type + " through the device");
		}
		Packet reply = reply(MessageType.PROXY_SERVER, Endpoint.DEVICE, CommandStatus.OK);
		reply.addParameter(TlvTag.EMBEDDED_RESPONSE, link.encode(answer));
		return reply;
	}

	/** The user's property of that key, or PROPERTY_NOT_EXISTS. */
	private Packet getProperty(User user, Iterator<TlvParser.Tlv> in) throws Exception {
		TlvCodec.getInteger(TlvTag.PROPERTY_OWNER, in);
		Property property = user.properties.get(TlvCodec.getString(TlvTag.PROPERTY_KEY, in));
		if (property == null) {
			return reply(MessageType.GET_PROPERTY, Endpoint.CLIENT, CommandStatus.PROPERTY_NOT_EXISTS);
		}
		Packet reply = reply(MessageType.GET_PROPERTY, Endpoint.CLIENT, CommandStatus.OK);
		reply.addParameter(TlvTag.PROPERTY_VALUE, property.value);
		reply.addParameter(TlvTag.PROPERTY_TYPE, property.type);
		reply.addParameter(TlvTag.PROPERTY_FLAGS, property.flags);
		return reply;
	}

	/**
	 * Keeps the user's property (no value: drops it). A device name is at most 64 bytes; a QR
	 * code's nonce must be one this server issued and not yet taken, else the answer is negative.
	 */
	private Packet setProperty(User user, Iterator<TlvParser.Tlv> in) throws Exception {
		TlvCodec.getInteger(TlvTag.PROPERTY_TIME_TO_LIVE, in);
		TlvCodec.getInteger(TlvTag.PROPERTY_OWNER, in);
		String key = TlvCodec.getString(TlvTag.PROPERTY_KEY, in);
		TlvParser.Tlv next = in.next();
		Property property = new Property();
		if (next.tag == TlvTag.PROPERTY_VALUE) {
			property.value = (byte[]) next.value;
			next = in.next();
		}
		property.type = (Integer) next.value;
		property.flags = TlvCodec.getInteger(TlvTag.PROPERTY_FLAGS, in);
		if (key.equals("KS.DeviceName") && property.value != null && property.value.length > 64) {
			return reply(MessageType.SET_PROPERTY, Endpoint.CLIENT, CommandStatus.TEXT_TOO_LONG);
		}
		if (key.equals("KS.qrcodeNonce") && (property.value == null || !qrNonces.remove(new String(property.value, StandardCharsets.UTF_8)))) {
			Packet reply = reply(MessageType.SET_PROPERTY, Endpoint.CLIENT, CommandStatus.NEGATIVE_STATUS);
			reply.addParameter(TlvTag.ALERT_ERROR_CODE, CommandStatus.NEGATIVE_STATUS.getCode());
			reply.addParameter(TlvTag.ALERT_SUB_SYSTEM, (int) Endpoint.SSMS.getId());
			return reply;
		}
		if (property.value == null) {
			user.properties.remove(key);
		} else {
			user.properties.put(key, property);
		}
		return reply(MessageType.SET_PROPERTY, Endpoint.CLIENT, CommandStatus.OK);
	}

	/** A property the server keeps for a user. */
	private static final class Property {
		byte[] value;
		int type;
		int flags;
	}

	/**
	 * The device checks a PIN (a transaction asking for it, or the current PIN of a PIN change)
	 * by its hash: a wrong one counts a try as at login, the last allowed try locks; the answer
	 * carries the tries left.
	 */
	private Packet verifyPin(Link link, Iterator<TlvParser.Tlv> in) throws Exception {
		byte[] pinHash = TlvCodec.getByteArray(TlvTag.HASH_PIN, in);
		User user = link.user;
		CommandStatus status = CommandStatus.OK;
		int left;
		synchronized (user) {
			long now = System.currentTimeMillis();
			if (user.lockedUntil != 0 && now >= user.lockedUntil) {
				user.lockedUntil = 0;
				user.wrongTries = 0;
			}
			if (user.lockedUntil == 0 && MessageDigest.isEqual(user.pinHash, pinHash)) {
				user.wrongTries = 0;
				left = maxTries;
			} else {
				status = CommandStatus.INVALID_PIN;
				if (user.lockedUntil == 0 && ++user.wrongTries >= maxTries) {
					user.lockedUntil = now + 1000L * lockSeconds;
				}
				left = user.lockedUntil == 0 ? maxTries - user.wrongTries : 0;
			}
		}
		Packet reply = reply(MessageType.VERIFY_PIN, Endpoint.DEVICE, status);
		reply.addParameter(TlvTag.RETRY_COUNTER, left);
		return reply;
	}

	/** A PIN change's new PIN, once the current one is verified: its hash is the user's PIN from now on. */
	private Packet registerPin(Link link, Iterator<TlvParser.Tlv> in) throws Exception {
		byte[] pinHash = TlvCodec.getByteArray(TlvTag.HASH_PIN, in);
		synchronized (link.user) {
			link.user.pinHash = pinHash;
		}
		return reply(MessageType.REGISTER_PIN, Endpoint.DEVICE, CommandStatus.OK);
	}

	/**
	 * The device's answer to a transaction: denied, timed out, or accepted with the text signed
	 * by the key of the user's certificate (PKCS#7 signed data); it is recorded and the client is
	 * told the transaction is acknowledged.
	 */
	private Packet transactionAnswer(Link link, PacketHeader header, Iterator<TlvParser.Tlv> in) throws Exception {
		Pending transaction = link.transaction;
		link.transaction = null;
		String answer;
		if (header.getStatus() == CommandStatus.USER_CANCEL) {
			answer = "DENIED";
		} else if (header.getStatus() == CommandStatus.USER_CONFIRMATION_TIMEOUT) {
			answer = "TIMED_OUT";
		} else {
			answer = signed(link.user, transaction.text, TlvCodec.getByteArray(TlvTag.PKCS7_DATA, in)) ? "ACCEPTED" : "BAD_SIGNATURE";
		}
		transaction.answer = answer;
		return reply(MessageType.TRANSACTION_ACKNOWLEDGEMENT, Endpoint.CLIENT, CommandStatus.OK);
	}

	/** True when the signed data holds the text and a signature of it by the user's certificate key. */
	private static boolean signed(User user, String text, byte[] pkcs7) throws Exception {
		SignedData data = SignedData.getInstance(ContentInfo.getInstance(ASN1Object.fromByteArray(pkcs7)).getContent());
		byte[] content = ASN1OctetString.getInstance(data.getEncapContentInfo().getContent()).getOctets();
		SignerInfo signer = SignerInfo.getInstance(data.getSignerInfos().getObjectAt(0));
		Signature verifier = Signature.getInstance("SHA256withRSA");
		verifier.initVerify(user.certificate.getPublicKey());
		verifier.update(content);
		return Arrays.equals(content, text.getBytes(StandardCharsets.UTF_8)) && verifier.verify(signer.getEncryptedDigest().getOctets());
	}

	/** The device's answer to a message (it was shown): recorded; the client is idle after it and held as such. */
	private Packet messageAnswer(Link link, PacketHeader header) throws InterruptedException {
		Pending message = link.message;
		link.message = null;
		message.answer = header.getStatus() == CommandStatus.OK ? "SHOWN" : String.valueOf(header.getStatus());
		return idle(link);
	}

	/** Holds the idle client until it is given something (a bid's direction) or the hold time ends. */
	private Packet idle(Link link) throws InterruptedException {
		Packet next = link.pushes.poll(stopped ? 0 : 2 * keepAlive, TimeUnit.SECONDS);
		return next == null ? direction() : next;
	}

	/**
	 * Ends the session on the connection; the connection stays, with its counters (a hardware
	 * client logs in over it again after its token's activation).
	 */
	private Packet disconnect(Link link, Endpoint from) {
		link.client = false;
		link.pushes.clear();
		return reply(MessageType.DISCONNECT, from, CommandStatus.OK);
	}

	/** An alert from the client: it expects no answer. */
	private Packet alert(Endpoint from, Iterator<TlvParser.Tlv> in) throws Exception {
		TlvCodec.getString(TlvTag.DISPLAY_MESSAGE, in);
		System.err.println("SSMS stand-in: alert from " + from + ": error " + TlvCodec.getInteger(TlvTag.ALERT_ERROR_CODE, in)
				+ ", subsystem " + TlvCodec.getInteger(TlvTag.ALERT_SUB_SYSTEM, in));
		return null;
	}

	/** An alert to the client: the error code in the subsystem of this server. */
	private Packet alert(Endpoint to, int errorCode) {
		Packet alert = new Packet(ProtocolCodec.ProtocolVersion.Version_2, MessageType.ALERT);
		alert.setSource(Endpoint.SSMS);
		alert.setDestination(to);
		alert.addParameter(TlvTag.DISPLAY_MESSAGE, null);
		alert.addParameter(TlvTag.ALERT_ERROR_CODE, errorCode);
		alert.addParameter(TlvTag.ALERT_SUB_SYSTEM, (int) Endpoint.SSMS.getId());
		return alert;
	}

	private static Packet direction() {
		Packet direction = new Packet(ProtocolCodec.ProtocolVersion.Version_2, MessageType.GIVE_DIRECTION);
		direction.setSource(Endpoint.SSMS);
		direction.setDestination(Endpoint.CLIENT);
		return direction;
	}

	private static Packet reply(MessageType type, Endpoint to, CommandStatus status) {
		Packet reply = new Packet(ProtocolCodec.ProtocolVersion.Version_2, type);
		reply.setDirection(Direction.RESPONSE);
		reply.setSource(Endpoint.SSMS);
		reply.setDestination(to);
		reply.setStatus(status);
		return reply;
	}

	// ---- what is queued for a user ----

	/** A transaction or message queued for a user, and what the client answered (null while open). */
	private static final class Pending {
		final String text;
		volatile String answer;

		Pending(String text) {
			this.text = text;
		}
	}

	/** The user's latest connection with a client that has its device logged in. */
	private Link client(String userId) {
		Link latest = null;
		for (Link link : links.values()) {
			if (link.client && link.user != null && link.user.id.equals(userId)
					&& (latest == null || Integer.parseInt(link.id) > Integer.parseInt(latest.id))) {
				latest = link;
			}
		}
		if (latest == null) {
			throw new IllegalStateException("no client of user " + userId + " is logged in");
		}
		return latest;
	}

	/** Gives the client the packet for its device (at once if it is idle, else when it next is) and keeps it open. */
	private int push(Link link, String text, Packet packet) {
		Pending item = new Pending(text);
		int id = pendingIds.incrementAndGet();
		pending.put(id, item);
		if (packet.getCommand() == MessageType.TRANSACTION.getCode()) {
			link.transaction = item;
		} else {
			link.message = item;
		}
		link.pushes.offer(packet);
		return id;
	}

	// ---- users ----

	/** A registered user and what the server keeps of it. */
	private static final class User {
		String id;
		X509Certificate certificate;
		byte[] deviceKey;
		byte[] pinHash;
		int wrongTries;
		long lockedUntil;
		String loginOtp;
		final Map<String, Property> properties = new ConcurrentHashMap<String, Property>();
	}

	/** The user whose certificate has this serial number and issuer, or null. */
	private User user(BigInteger serial, String issuer) {
		for (User user : users.values()) {
			if (user.certificate.getSerialNumber().equals(serial)
					&& new X500Principal(issuer).equals(user.certificate.getIssuerX500Principal())) {
				return user;
			}
		}
		return null;
	}

	/** A pending update the server reports at login. */
	private static final class Update {
		final boolean necessary;
		final String downloadUrl;
		final String infoUrl;
		final int expiresInSeconds;

		Update(boolean necessary, String downloadUrl, String infoUrl, int expiresInSeconds) {
			this.necessary = necessary;
			this.downloadUrl = downloadUrl;
			this.infoUrl = infoUrl;
			this.expiresInSeconds = expiresInSeconds;
		}
	}

	// ---- values ----

	private byte[] bytes(int length) {
		byte[] bytes = new byte[length];
		random.nextBytes(bytes);
		return bytes;
	}

	private static String hex(byte[] bytes) {
		StringBuilder hex = new StringBuilder();
		for (byte b : bytes) {
			hex.append(String.format("%02X", b & 0xFF));
		}
		return hex.toString();
	}

	private static PrivateKey privateKey(File pem) throws Exception {
		String text = new String(Files.readAllBytes(pem.toPath()), StandardCharsets.US_ASCII);
		String base64 = text.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
		return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(base64)));
	}
}
