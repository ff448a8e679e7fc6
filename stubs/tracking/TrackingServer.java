/*
 * Stand-in for the tracking web service at services.encomendaz.net, which can't be had here; the
 * JVM's hosts file (stubs/hosts) points that host at this machine. It keeps the events recorded for
 * each code, in the order recorded, and serves only what was recorded:
 *   POST /tracking.json?id=CODE with one event {"date","city","state","status","description"}
 *   records it; GET /tracking.json?id=CODE answers {"data":[...]} with that code's events.
 * Run: java stubs/tracking/TrackingServer.java [port], port 80 by default.
 */
package tracking;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TrackingServer {
	
	private final HttpServer server;
	/** Eventos gravados de cada código, na ordem em que chegaram. */
	private final Map<String, List<String>> events = new HashMap<String, List<String>>();
	
	public TrackingServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/tracking.json", this::handle);
		server.start();
	}
	
	public void stop() {
		server.stop(0);
	}
	
	private synchronized void handle(HttpExchange exchange) throws IOException {
		String id = "";
		String query = exchange.getRequestURI().getQuery();
		for (String param : (query == null ? "" : query).split("&"))
			if (param.startsWith("id="))
				id = param.substring(3);
		List<String> list = events.computeIfAbsent(id, k -> new ArrayList<String>());
		
		if (exchange.getRequestMethod().equals("POST")) {
			list.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim());
			exchange.sendResponseHeaders(204, -1);
		} else {
			byte[] body = ("{\"data\":[" + String.join(",", list) + "]}").getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
		exchange.close();
	}
	
	public static void main(String[] args) throws IOException {
		new TrackingServer(args.length > 0 ? Integer.parseInt(args[0]) : 80);
	}
}
