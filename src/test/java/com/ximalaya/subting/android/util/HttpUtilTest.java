/*
 * Checks HttpUtil's synchronous GET and POST against a local HTTP server whose echo path answers
 * with the method, raw query, body and user agent joined by '|'. Each test splits that answer and
 * decodes the query or form into key=value strings. The checks confirm the caller's parameters are
 * sent together with the common version and device ones. A separate path answers 500, and stopping
 * the server shows that failures come back as null.
 */
package com.ximalaya.subting.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.ximalaya.subting.android.MyApplication;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The synchronous GET/POST the background jobs use, against a local HTTP server. */
@RunWith(RobolectricTestRunner.class)
public class HttpUtilTest {

	/**
	 * A new server on a free loopback port for each test.
	 */
	private HttpServer server;
	/**
	 * Address of that server, with the port chosen at start.
	 */
	private String base;
	/**
	 * The application, used for the version and user agent the requests must carry.
	 */
	private MyApplication app;

	@Before
	public void setUp() throws IOException {
		app = (MyApplication) RuntimeEnvironment.getApplication();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// answers "METHOD|query|body|user-agent"
		server.createContext("/echo", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				// A GET has an empty body and a POST has no query; both still produce a field, so
				// the answer always has four parts.
				String answer = exchange.getRequestMethod() + "|" + exchange.getRequestURI().getRawQuery() + "|"
						+ read(exchange.getRequestBody()) + "|" + exchange.getRequestHeaders().getFirst("user-agent");
				reply(exchange, 200, answer);
			}
		});
		server.createContext("/fail", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				// A 500 status with a JSON body, which executeGet and executePost must both turn
				// into null.
				reply(exchange, 500, "{\"ret\":-1}");
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void tearDown() {
		// Also frees the port when a test fails before its own stop.
		server.stop(0);
	}

	@Test
	public void getSendsParamsEncodedWithTheCommonOnes() throws Exception {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("kw", "相声 评书");
		params.put("device", "ios");
		// Limit -1 keeps empty trailing fields, so the indexes stay fixed.
		String[] answer = new HttpUtil(app).executeGet(base + "/echo?appid=54", params).split("\\|", -1);

		assertEquals("GET", answer[0]);
		List<String> query = decode(answer[1]);
		// Four pairs: appid from the URL, the two given, and version added by HttpUtil.
		assertEquals(4, query.size());
		assertTrue(query.contains("appid=54"));
		assertTrue(query.contains("kw=相声 评书"));
		// a param the caller sets is kept; the missing common one is added
		assertTrue(query.contains("device=ios"));
		assertTrue(query.contains("version=" + app.getVersion()));
		assertEquals(app.getUserAgent(), answer[3]);
	}

	@Test
	public void postSendsAFormWithTheCommonParams() throws Exception {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("lastTrackId", "12");
		params.put("lastRk", "a&b=c");
		// Built with a null context; the common parameters are still added.
		String[] answer = new HttpUtil(null).executePost(base + "/echo", params).split("\\|", -1);

		assertEquals("POST", answer[0]);
		List<String> form = decode(answer[2]);
		assertEquals(4, form.size());
		assertTrue(form.contains("lastTrackId=12"));
		// The '&' and '=' inside the value arrive encoded, so the pair decodes whole.
		assertTrue(form.contains("lastRk=a&b=c"));
		// With no device given, the common value android is added.
		assertTrue(form.contains("device=android"));
		assertTrue(form.contains("version=" + app.getVersion()));
	}

	@Test
	public void failureGivesNull() throws Exception {
		HttpUtil httpUtil = new HttpUtil(app);
		assertNull(httpUtil.executeGet(base + "/fail", null));
		assertNull(httpUtil.executePost(base + "/fail", new HashMap<String, String>()));
		server.stop(0);
		// With the server stopped the connection fails, and the result is null rather than an
		// exception.
		assertNull(httpUtil.executeGet(base + "/echo", null));
	}

	private static List<String> decode(String encoded) throws Exception {
		List<String> pairs = new ArrayList<String>();
		for (String pair : encoded.split("&")) {
			// Limit 2 keeps any '=' that belongs to the value.
			String[] kv = pair.split("=", 2);
			pairs.add(URLDecoder.decode(kv[0], "UTF-8") + "=" + URLDecoder.decode(kv[1], "UTF-8"));
		}
		return pairs;
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int n;
		// Reads until read returns no bytes.
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		return out.toString("UTF-8");
	}

	private static void reply(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes("UTF-8");
		// Declares the exact body length, so the response is sent with a fixed length.
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		// Closing the body ends the exchange.
		out.close();
	}
}
