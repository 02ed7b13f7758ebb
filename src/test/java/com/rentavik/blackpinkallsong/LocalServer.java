package com.rentavik.blackpinkallsong;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The HTTP server on this machine that the shipped track data points at (127.0.0.1:8765).
 * Each path answers with what a test put there; any other path answers 404.
 */
final class LocalServer implements AutoCloseable {
	static final String BASE = "http://127.0.0.1:8765";

	/**
	 * One stored response: its status, Content-Type and body bytes.
	 */
	private static final class Answer {
		final int status;
		final String type;
		final byte[] body;

		Answer(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}
	}

	private final HttpServer server;
	/**
	 * Concurrent maps, because the handler runs on the server's thread while the test thread
	 * registers answers and reads headers.
	 */
	private final Map<String, Answer> answers = new ConcurrentHashMap<String, Answer>();
	/** Request headers of the last request, by lower-case name. */
	final Map<String, String> lastHeaders = new ConcurrentHashMap<String, String>();

	LocalServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				// Cleared first so that headers of an earlier request never mix in; for a repeated
				// header only the first value is kept.
				lastHeaders.clear();
				for (Map.Entry<String, java.util.List<String>> h : exchange.getRequestHeaders().entrySet()) {
					lastHeaders.put(h.getKey().toLowerCase(), h.getValue().get(0));
				}
				// Looked up by path only; a query string takes no part in the lookup.
				Answer answer = answers.get(exchange.getRequestURI().getPath());
				if (answer == null) {
					answer = new Answer(404, "text/plain", "not found".getBytes("UTF-8"));
				}
				exchange.getResponseHeaders().set("Content-Type", answer.type);
				// A length of -1 tells HttpExchange there is no body, which is what fail produces;
				// 0 would mean a chunked body of unknown length.
				exchange.sendResponseHeaders(answer.status, answer.body.length == 0 ? -1 : answer.body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(answer.body);
				out.close();
			}
		});
		server.start();
	}

	LocalServer serve(String path, String type, byte[] body) {
		answers.put(path, new Answer(200, type, body));
		return this;
	}

	LocalServer serve(String path, String type, String body) {
		try {
			// Every JVM must support UTF-8, so the catch only turns the checked exception into an
			// error.
			return serve(path, type, body.getBytes("UTF-8"));
		} catch (java.io.UnsupportedEncodingException e) {
			throw new AssertionError(e);
		}
	}

	LocalServer fail(String path, int status) {
		answers.put(path, new Answer(status, "text/plain", new byte[0]));
		return this;
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
