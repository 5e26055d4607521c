package com.selrira.midapp.ast.sdk.comm;

import android.content.Context;
import android.content.Intent;
import android.os.Debug;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import unnamed.ComponentType;

/**
 * Stand-in for the SDK's native core (libnb.so), which can't be had here. The C part in
 * stubs/native/nb.c hands every native method of InterfaceNative to the static method of the same
 * name in this class.
 * <p>
 * The SDK server's traffic goes over plain HTTP to the address in the system property
 * ralririx.ssms.url (default http://127.0.0.1:8181/ssms): each packet is POSTed as it comes and the
 * reply body is the reply packet (an empty body means no reply). The masked configuration handed
 * to nb_1 is kept as it comes and never read. Failures are reported as libcurl codes + 100 and
 * HTTP statuses + 1000, as the Java side maps them.
 */
public final class NativeCore {

	/** This stand-in's own setting: the address of the SDK's server. */
	public static final String SSMS_URL_PROPERTY = "ralririx.ssms.url";

	public static final String SSMS_URL_DEFAULT = "http://127.0.0.1:8181/ssms";

	/** No connection for the calling thread id (never opened, or closed). */
	private static final int CLOSED = 2;
	private static final int URL_MALFORMAT = 103;
	private static final int COULDNT_RESOLVE_HOST = 106;
	private static final int COULDNT_CONNECT = 107;
	private static final int OPERATION_TIMEDOUT = 128;
	private static final int SSL_CONNECT_ERROR = 135;
	private static final int ABORTED = 142;
	private static final int RECV_ERROR = 156;
	private static final int SSL_CACERT = 160;
	private static final int SSL_CACERT_BADFILE = 177;

	private static final StringBuilder logLine = new StringBuilder();

	/** The per-thread connections, keyed by the thread id the Java side passes. */
	private static final Map<Long, Link> links = new ConcurrentHashMap<Long, Link>();

	/** The code of the calling thread's last failure, read by nb_7. */
	private static final ThreadLocal<Integer> lastError = new ThreadLocal<Integer>();

	private static volatile byte[] config;
	private static volatile Context context;
	private static volatile boolean cookieSync = true;

	/** One thread's connection: its trusted certificates, cookies and last response. */
	private static final class Link {
		final boolean channel;
		final SSLSocketFactory trust;
		final CookieManager cookies = new CookieManager();
		volatile HttpURLConnection current;
		volatile boolean aborted;
		byte[] body;
		String[] header = new String[0];

		Link(boolean channel, SSLSocketFactory trust) {
			this.channel = channel;
			this.trust = trust;
		}
	}

	private NativeCore() {
	}

	/** Takes the SDK configuration, masked as InterfaceNative hands it over; it stays as it came. */
	public static int nb_1(byte[] data) {
		config = data;
		return 0;
	}

	/** Start-up data: the files directory, the app's context and its launch intent. */
	public static int nb_2(byte[] filesDir, Context appContext, Intent launchIntent) {
		context = appContext;
		return 0;
	}

	/** Sends one packet to the SDK's server; 0 means its reply waits for nb_4, 142 that there is none. */
	public static int nb_3(long threadId, byte[] data, boolean isAppSdk, boolean forcedEncryption, int timeout) {
		Link link = links.get(threadId);
		if (link == null) {
			return fail(CLOSED);
		}
		int code = transfer(link, ssmsUrl(), data, timeout, true, new String[0]);
		return code == 0 && link.body.length == 0 ? ABORTED : code;
	}

	/**
	 * One HTTP request on the thread's connection: a POST of data or a GET, with the given header
	 * lines. The SDK server's connections reconnect to the server's own address.
	 */
	public static int nb_3a(long threadId, byte[] url, byte[] data, int timeout, boolean post, String[] header) {
		Link link = links.get(threadId);
		if (link == null) {
			return fail(CLOSED);
		}
		return transfer(link, link.channel ? text(url) : ssmsUrl(), data, timeout, post, header);
	}

	/** The body of the thread's last response, or null when there was none. */
	public static byte[] nb_4(long threadId) {
		Link link = links.get(threadId);
		if (link == null) {
			fail(CLOSED);
			return null;
		}
		return link.body;
	}

	/** The device's risk findings, one "name=value" line each. */
	public static byte[] nb_5() {
		boolean rooted = new File("/system/bin/su").exists() || new File("/system/xbin/su").exists()
				|| new File("/sbin/su").exists();
		return ("rooted=" + rooted + "\ndebugger=" + Debug.isDebuggerConnected() + "\n")
				.getBytes(Charset.forName("UTF-8"));
	}

	/** Cancels the thread's transfer in progress; it then ends with 142. */
	public static void nb_6a(long threadId) {
		Link link = links.get(threadId);
		if (link != null) {
			abort(link);
		}
	}

	/** Closes the thread's connection. */
	public static void nb_6b(long threadId) {
		Link link = links.remove(threadId);
		if (link != null) {
			abort(link);
		}
	}

	/** The code of the calling thread's last failure. */
	public static int nb_7() {
		Integer code = lastError.get();
		return code == null ? 0 : code;
	}

	/** The client checksum: SHA-256 of the app's package file, or null when it can't be read. */
	public static byte[] nb_8() {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			InputStream in = new FileInputStream(context.getPackageCodePath());
			try {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) > 0) {
					digest.update(buffer, 0, n);
				}
			} finally {
				in.close();
			}
			return digest.digest();
		} catch (Exception e) {
			return null;
		}
	}

	/** Opens the thread's connection; an AstChannel's comes with the certificates it trusts. */
	public static int nb_11(long threadId, int component, byte[] trustedCerts) {
		SSLSocketFactory trust = null;
		if (trustedCerts != null) {
			try {
				KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
				store.load(null, null);
				int i = 0;
				for (Certificate certificate : CertificateFactory.getInstance("X.509")
						.generateCertificates(new ByteArrayInputStream(trustedCerts))) {
					store.setCertificateEntry("trusted" + i++, certificate);
				}
				if (i == 0) {
					return fail(SSL_CACERT_BADFILE);
				}
				TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				tmf.init(store);
				SSLContext ssl = SSLContext.getInstance("TLS");
				ssl.init(null, tmf.getTrustManagers(), null);
				trust = ssl.getSocketFactory();
			} catch (Exception e) {
				return fail(SSL_CACERT_BADFILE);
			}
		}
		links.put(threadId, new Link(component == ComponentType.AST_CHANNEL.code, trust));
		return 0;
	}

	/** The header lines ("Name: value") of the thread's last response. */
	public static String[] nb_12(long threadId) {
		Link link = links.get(threadId);
		return link == null ? new String[0] : link.header;
	}

	/** Clears the connections' cookies; with cookie sync on, AstChannel cookies are the Java side's. */
	public static void nb_13(boolean useCookieSync) {
		cookieSync = useCookieSync;
		for (Link link : links.values()) {
			link.cookies.getCookieStore().removeAll();
		}
	}

	/**
	 * SDK exit. Nothing here runs on its own: each connection is closed by its own session
	 * (nb_6a, nb_6b) once the session has said goodbye to the server, which it can't do over a
	 * connection closed before it.
	 */
	public static void nb_14() {
	}

	/** Build type of the library: this is not the vendor's release build. */
	public static int nb_15() {
		return 0;
	}

	/** Writes the SDK's log text, null-terminated, as it comes; one log entry per line. */
	public static void nb_16(byte[] data) {
		int length = 0;
		while (data != null && length < data.length && data[length] != 0) {
			length++;
		}
		synchronized (logLine) {
			logLine.append(data == null ? "null" : new String(data, 0, length, Charset.defaultCharset()));
			int end;
			while ((end = logLine.indexOf("\n")) >= 0) {
				Log.d("nb", logLine.substring(0, end));
				logLine.delete(0, end + 1);
			}
		}
	}

	private static String ssmsUrl() {
		return System.getProperty(SSMS_URL_PROPERTY, SSMS_URL_DEFAULT);
	}

	private static String text(byte[] nullTerminated) {
		int length = 0;
		while (length < nullTerminated.length && nullTerminated[length] != 0) {
			length++;
		}
		return new String(nullTerminated, 0, length, Charset.defaultCharset());
	}

	private static int fail(int code) {
		lastError.set(code);
		return code;
	}

	private static void abort(Link link) {
		link.aborted = true;
		HttpURLConnection connection = link.current;
		if (connection != null) {
			connection.disconnect();
		}
	}

	/**
	 * Runs one request and keeps its body and header lines on the link. Timeouts are in seconds, 0
	 * for none. 0 for HTTP 200, 1000 + status for any other status, libcurl code + 100 for a failure.
	 */
	private static int transfer(Link link, String url, byte[] data, int timeout, boolean post, String[] header) {
		link.body = null;
		link.header = new String[0];
		link.aborted = false;
		HttpURLConnection connection = null;
		try {
			URI uri = new URI(url);
			connection = (HttpURLConnection) new URL(url).openConnection();
			link.current = connection;
			if (link.trust != null && connection instanceof HttpsURLConnection) {
				((HttpsURLConnection) connection).setSSLSocketFactory(link.trust);
			}
			connection.setConnectTimeout(timeout * 1000);
			connection.setReadTimeout(timeout * 1000);
			connection.setUseCaches(false);
			for (String line : header) {
				int colon = line.indexOf(':');
				if (colon > 0) {
					connection.addRequestProperty(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
				}
			}
			boolean ownCookies = !link.channel || !cookieSync;
			if (ownCookies) {
				for (Map.Entry<String, List<String>> cookie : link.cookies
						.get(uri, Collections.<String, List<String>>emptyMap()).entrySet()) {
					for (String value : cookie.getValue()) {
						connection.addRequestProperty(cookie.getKey(), value);
					}
				}
			}
			if (post) {
				connection.setDoOutput(true);
				connection.setRequestMethod("POST");
				if (connection.getRequestProperty("Content-Type") == null) {
					connection.setRequestProperty("Content-Type", "application/octet-stream");
				}
				OutputStream out = connection.getOutputStream();
				out.write(data);
				out.close();
			}
			int status = connection.getResponseCode();
			List<String> lines = new ArrayList<String>();
			for (int i = 1; connection.getHeaderField(i) != null; i++) {
				if (connection.getHeaderFieldKey(i) != null) {
					lines.add(connection.getHeaderFieldKey(i) + ": " + connection.getHeaderField(i));
				}
			}
			InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			if (in != null) {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) > 0) {
					body.write(buffer, 0, n);
				}
				in.close();
			}
			if (ownCookies) {
				link.cookies.put(uri, connection.getHeaderFields());
			}
			link.header = lines.toArray(new String[lines.size()]);
			link.body = body.toByteArray();
			return status == 200 ? 0 : fail(1000 + status);
		} catch (Exception e) {
			if (link.aborted) {
				return fail(ABORTED);
			} else if (e instanceof SocketTimeoutException) {
				return fail(OPERATION_TIMEDOUT);
			} else if (e instanceof ConnectException) {
				return fail(COULDNT_CONNECT);
			} else if (e instanceof UnknownHostException) {
				return fail(COULDNT_RESOLVE_HOST);
			} else if (e instanceof SSLHandshakeException) {
				return fail(SSL_CACERT);
			} else if (e instanceof SSLException) {
				return fail(SSL_CONNECT_ERROR);
			} else if (e instanceof IOException) {
				return fail(RECV_ERROR);
			}
			return fail(URL_MALFORMAT);
		} finally {
			link.current = null;
		}
	}
}
