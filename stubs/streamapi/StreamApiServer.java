// Stand-in for the stream API, which can't be reached here: a small HTTP server on 127.0.0.1 that
// answers GET /kraken/streams/NAME with {"stream":{"viewers":N}} for the names it is told are live
// and {"stream":null} for any other name. Point the app at it with the system property twitch.api.
package streamapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StreamApiServer {

	private static final String PATH = "/kraken/streams/";

	private final Map<String, Integer> live = new ConcurrentHashMap<String, Integer>();
	private final HttpServer server;

	/** Starts the server on a free port of the loopback address. */
	public StreamApiServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext(PATH, this::answer);
		server.start();
	}

	/** The value for twitch.api: scheme, host and port, without the path. */
	public String baseUrl() {
		return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
	}

	public void setLive(String name, int viewers) {
		live.put(name, viewers);
	}

	public void stop() {
		server.stop(0);
	}

	private void answer(HttpExchange exchange) throws IOException {
		Integer viewers = live.get(exchange.getRequestURI().getPath().substring(PATH.length()));
		String json = viewers == null ? "{\"stream\":null}" : "{\"stream\":{\"viewers\":" + viewers + "}}";
		byte[] body = json.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
