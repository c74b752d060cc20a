/*
 * Serves a fixed RSS feed and audio bytes from two in-memory maps that tests may change between
 * requests. The constructor binds a free local port, starts the server and only then points the
 * http proxy properties at that port. close() clears those properties and stops the server.
 * beforeAnswer lets a test run code on the server's thread in the middle of a request. The maps
 * are concurrent because that thread and the test thread both use them.
 */
package com.mivorio.dev842139.app993124;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A small web server on 127.0.0.1 that stands in for the app's remote servers: the JVM's HTTP
 * proxy settings point every http address at it, and it answers by path.
 */
final class LocalWebServer implements AutoCloseable {
	/**
	 * Both enclosures point at paths in files. Requests reach this server through the proxy and
	 * are matched by path alone, so the hosts never need to resolve.
	 */
	static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel>"
			+ "<title>Example Podcast</title><link>http://podcast.example.com/</link>"
			+ "<image><url>http://podcast.example.com/cover.png</url><title>Cover</title></image>"
			+ "<item><title>Episode 1</title><description>The first episode.</description>"
			+ "<enclosure url=\"http://media.example.com/podcast/episode1.wav\" type=\"audio/wav\" length=\"8044\"/></item>"
			+ "<item><title>Episode 2</title><description>The second episode.</description>"
			+ "<enclosure url=\"http://media.example.com/podcast/episode2.wav\" type=\"audio/wav\" length=\"8044\"/></item>"
			+ "</channel></rss>";

	private final HttpServer server;
	/**
	 * What each path answers: a content type and a body. Paths not here answer 404.
	 */
	final Map<String, String[]> pages = new ConcurrentHashMap<>();
	/**
	 * Binary bodies by path, always sent as audio/wav.
	 */
	final Map<String, byte[]> files = new ConcurrentHashMap<>();
	/**
	 * While set, it runs before each answer.
	 */
	volatile Runnable beforeAnswer;

	LocalWebServer() throws IOException {
		pages.put("/podcast.xml", new String[] {"application/rss+xml", FEED});
		// Read relative to the working directory, so tests must run from the module root. All
		// three paths serve the same bytes.
		byte[] tone = Files.readAllBytes(Paths.get("src/main/assets/Audio550750/playlist_0/tone.wav"));
		files.put("/audio/tone.wav", tone);
		files.put("/podcast/episode1.wav", tone);
		files.put("/podcast/episode2.wav", tone);
		// Port 0 picks a free port, and a backlog of 0 uses the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// Runs on the server thread before the body is chosen, so state it changes can affect
			// this very request.
			if (beforeAnswer != null) {
				beforeAnswer.run();
			}
			byte[] body;
			String type;
			// Pages are checked first, so a path in both maps answers with the page.
			if (pages.containsKey(path)) {
				type = pages.get(path)[0];
				body = pages.get(path)[1].getBytes(StandardCharsets.UTF_8);
			} else if (files.containsKey(path)) {
				type = "audio/wav";
				body = files.get(path);
			} else {
				type = "text/plain";
				body = new byte[0];
			}
			try (InputStream in = exchange.getRequestBody(); OutputStream out = exchange.getResponseBody()) {
				// Reads the request body to its end before the answer is written.
				in.readAllBytes();
				exchange.getResponseHeaders().set("Content-Type", type);
				// Any empty body answers 404 with length -1, meaning no body, so an empty page or
				// file also counts as missing.
				exchange.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
				out.write(body);
			}
		});
		server.start();
		// Only the http proxy is set, so https addresses are not redirected here.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	@Override
	public void close() {
		// Clearing the properties keeps later code from sending requests to a stopped port.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		server.stop(0);
	}
}
