/*
 * Starts two JDK servers in before(): a plain one on port 80 and a TLS one on port 443 that uses
 * the key in /server.p12. Every path on both goes to handle, which records the request in requests
 * and contentType, then answers with the bytes that serve stored for that path, or with 404. Tests
 * read the records through next, and after() stops both servers. waitFor is separate from the
 * servers: it pumps the Robolectric main looper so that work the app posts back from background
 * threads can finish.
 */
package com.alderen.sms;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.rules.ExternalResource;

/**
 * Test rule: serves the app's fixed hosts, which src/test/resources/hosts maps to this machine,
 * over http on port 80 and https on port 443, and keeps each request as "METHOD URL cookie body"
 * and the last request's Content-Type.
 */
public class LocalServers extends ExternalResource {
	/**
	 * Pages are keyed by path only, so one served page answers on every host and both schemes. The
	 * map is concurrent because serve writes it on the test thread while handle reads it on server
	 * threads.
	 */
	public final Map<String, byte[]> pages = new ConcurrentHashMap<String, byte[]>();
	public final BlockingQueue<String> requests = new LinkedBlockingQueue<String>();
	/**
	 * Written on a server thread and read on the test thread, so it is volatile. It holds only the
	 * latest request's header and is null until a request arrives.
	 */
	public volatile String contentType;
	private HttpServer http;
	private HttpsServer https;

	@Override
	protected void before() throws Exception {
		// The same password opens the keystore here and unlocks the key in keyManagers.init below.
		char[] password = "changeit".toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = LocalServers.class.getResourceAsStream("/server.p12")) {
			keys.load(in, password);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		// Null trust managers and a null random source make JSSE use its defaults. The server only
		// presents its own key.
		ssl.init(keyManagers.getKeyManagers(), null, null);
		// A backlog of 0 lets the JDK choose its default queue length.
		http = HttpServer.create(new InetSocketAddress(80), 0);
		https = HttpsServer.create(new InetSocketAddress(443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		// Both servers share one handler, so a request over either scheme lands in the same record
		// queue.
		for (HttpServer server : new HttpServer[] {http, https}) {
			server.createContext("/", this::handle);
			server.start();
		}
	}

	public void serve(String path, String body) {
		pages.put(path, body.getBytes(UTF_8));
	}

	private void handle(HttpExchange exchange) throws IOException {
		// The body is read before answering, so a POST's form data is part of the record, for
		// example "taskID=T-0042".
		String body = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
		String path = exchange.getRequestURI().getPath();
		contentType = exchange.getRequestHeaders().getFirst("Content-Type");
		String scheme = exchange instanceof HttpsExchange ? "https://" : "http://";
		requests.add(exchange.getRequestMethod() + " " + scheme + exchange.getRequestHeaders().getFirst("Host") + path + " "
				+ exchange.getRequestHeaders().getFirst("Cookie") + " " + body);
		byte[] page = pages.get(path);
		if (page == null) {
			// A length of -1 tells HttpExchange to send no response body.
			exchange.sendResponseHeaders(404, -1);
		} else {
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
		}
		// Closing completes the exchange; without it the client would keep waiting for the
		// response to end.
		exchange.close();
	}

	/** The next request, waiting up to 10 s. */
	public String next() throws InterruptedException {
		// Returns null if no request arrives within 10 s, which makes an assertEquals fail instead
		// of hang.
		return requests.poll(10, SECONDS);
	}

	@Override
	protected void after() {
		// stop(0) closes at once, without waiting for exchanges still running.
		http.stop(0);
		https.stop(0);
	}

	/** Runs the main looper until the condition holds, for up to 10 s. */
	public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		// 200 rounds with a 50 ms sleep each make about 10 s. On timeout it returns false rather
		// than throwing, so callers wrap it in assertTrue.
		for (int i = 0; i < 200; i++) {
			// Runs the tasks queued on the main looper, so callbacks posted by background work
			// happen before the condition is checked.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			Thread.sleep(50);
		}
		return false;
	}
}
