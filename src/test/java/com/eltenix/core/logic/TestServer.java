package com.eltenix.core.logic;

import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The main server and the worker for the tests: one local server whose address becomes the main
 * server's setting before the library reads it.
 */
final class TestServer {

	static final String ADDRESS = start();

	/** What /web answers, and the status that /core answers. */
	static volatile String config;
	static volatile int coreCode;

	static final List<String> webBodies = new CopyOnWriteArrayList<>();
	static final List<String> coreQueries = new CopyOnWriteArrayList<>();
	static final List<String> coreBodies = new CopyOnWriteArrayList<>();

	private static String start() {
		try {
			HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.createContext("/web", exchange -> answer(exchange, webBodies, 200, config));
			server.createContext("/core", exchange -> {
				coreQueries.add(exchange.getRequestURI().getRawQuery());
				answer(exchange, coreBodies, coreCode, "");
			});
			server.start();
			String address = "http://127.0.0.1:" + server.getAddress().getPort();
			System.setProperty("eltenix.main.server", address);
			return address;
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void answer(HttpExchange exchange, List<String> bodies, int code, String body)
			throws IOException {
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream received = new ByteArrayOutputStream();
		for (int b; (b = in.read()) >= 0; )
			received.write(b);
		bodies.add(received.toString("UTF-8"));
		byte[] bytes = body.getBytes("UTF-8");
		exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** A config of the given result and exclusions, with this server as the worker. */
	static String config(String result, String exclude) {
		return "{" + result + "\"worker\":\"" + ADDRESS + "\",\"configVersion\":\"v1\","
				+ "\"timeForRequest\":30,\"countForRequest\":5,\"eventParamsCount\":7"
				+ (exclude == null ? "" : ",\"exclude\":" + exclude) + "}";
	}

	static void reset(String configAnswer, int coreAnswer) {
		config = configAnswer;
		coreCode = coreAnswer;
		webBodies.clear();
		coreQueries.clear();
		coreBodies.clear();
	}

	/** Starts the library as the game does and waits for the config of the main server. */
	static SDKClient startClient() {
		SDKClient client = SDKClient.getInstance();
		client.init(RuntimeEnvironment.getApplication(), "app-key");
		NetworkStorage saved = client.getNetworkStorage();
		await(() -> client.getNetworkStorage() != saved);
		return client;
	}

	static void await(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			ShadowLooper.idleMainLooper();
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}
}
