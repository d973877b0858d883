// Stand-in for the internet hosts the app's CheckInternet asks (www.apple.com, www.baidu.com; the
// hosts file stubs/hosts points them at this machine): answers 200 to any request on
// 127.0.0.1:80.
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class InternetCheck {
	public static final int PORT = 80;

	private static HttpServer server;

	public static void main(String[] args) {
		start();
		System.out.println("Internet check stand-in on http://127.0.0.1:" + PORT);
	}

	/** Starts the responder once; later calls do nothing. */
	public static synchronized void start() {
		if (server != null)
			return;
		try {
			HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
			s.createContext("/", exchange -> {
				byte[] body = "<html><body>OK</body></html>".getBytes(StandardCharsets.UTF_8);
				exchange.getResponseHeaders().set("Content-Type", "text/html");
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			});
			s.setExecutor(DeviceServer.POOL);
			s.start();
			server = s;
		} catch (BindException e) {
			System.out.println("Internet check stand-in: port " + PORT + " already in use");
		} catch (IOException e) {
			throw new IllegalStateException("Internet check stand-in can't start", e);
		}
	}
}
