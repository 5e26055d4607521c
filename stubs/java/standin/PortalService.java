// Stands in for the bank's internet banking portal (app_config.xml's webPortalUrl, which
// MobilBankPhoneGap loads with the login OTP appended), which can't be had here.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * A small HTTP server on 127.0.0.1 serving the portal page stubs/data/portal/index.html at /portal/
 * (any query, e.g. ?otp=...); the page reads the OTP from its address itself. Anything else is 404.
 */
public class PortalService {

	public static final String PATH = "/portal/";
	private static final String PAGE = "stubs/data/portal/index.html";

	private final HttpServer server;
	private final File page;

	public PortalService(int port, File page) throws IOException {
		this.page = page;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
	}

	/** The page's address without the OTP, e.g. http://127.0.0.1:8282/portal/. */
	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
	}

	/** Runs the stand-in by hand: [port, default 8282] [page, default stubs/data/portal/index.html]. */
	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8282;
		PortalService service = new PortalService(port, new File(args.length > 1 ? args[1] : PAGE));
		service.server.start();
		System.out.println("Portal stand-in at " + service.getUrl() + "?otp=");
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			boolean found = exchange.getRequestURI().getPath().equals(PATH) && exchange.getRequestMethod().equals("GET");
			// Read on each request, so an edited page shows on the next load.
			byte[] body = found ? Files.readAllBytes(page.toPath()) : "Not found\n".getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", found ? "text/html; charset=utf-8" : "text/plain; charset=utf-8");
			exchange.getResponseHeaders().set("Cache-Control", "no-store");
			exchange.sendResponseHeaders(found ? 200 : 404, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		} finally {
			exchange.close();
		}
	}
}
