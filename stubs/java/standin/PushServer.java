// Stands in for the app's push server (the GCM demo server ServerUtilities posts to), which can't be had here.
// It keeps the registration ids devices send it while it runs.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A small HTTP server on 127.0.0.1: a form POST to /gcm-demo/register with the field regId
 * registers that id (200); anything else is refused (400, or 405 for another method).
 */
public class PushServer {

	public static final String PATH = "/gcm-demo";

	private final HttpServer server;
	private final List<String> registrationIds = new CopyOnWriteArrayList<String>();

	/** The server on the given port (0: a free one). */
	public PushServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		// Only register is served here; the GCM demo server also takes /unregister, which gets 404
		// here.
		server.createContext(PATH + "/register", this::register);
	}

	/** The base address the app posts to, e.g. http://127.0.0.1:8383/gcm-demo (the setting ralririx.push.url). */
	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/** The registration ids sent so far, in order. */
	public List<String> getRegistrationIds() {
		return new ArrayList<String>(registrationIds);
	}

	/** Runs the stand-in by hand: [port, default 8383]. */
	public static void main(String[] args) throws Exception {
		PushServer push = new PushServer(args.length > 0 ? Integer.parseInt(args[0]) : 8383);
		push.start();
		System.out.println("Push server stand-in at " + push.getUrl() + "; point the app at it with -Dralririx.push.url=" + push.getUrl());
	}

	private void register(HttpExchange exchange) throws IOException {
		try {
			int status = 405;
			if (exchange.getRequestMethod().equals("POST")) {
				String regId = null;
				for (String field : new String(exchange.getRequestBody().readAllBytes(), "UTF-8").split("&")) {
					String[] pair = field.split("=", 2);
					if (pair.length == 2 && pair[0].equals("regId") && !pair[1].isEmpty()) {
						regId = URLDecoder.decode(pair[1], "UTF-8");
					}
				}
				status = 400;
				if (regId != null) {
					registrationIds.add(regId);
					status = 200;
				}
			}
			exchange.sendResponseHeaders(status, -1);
		} finally {
			exchange.close();
		}
	}
}
