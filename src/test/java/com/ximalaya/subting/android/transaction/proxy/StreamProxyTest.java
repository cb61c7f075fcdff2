/*
 * Runs StreamProxy against a local HTTP server that serves 300000 seeded random bytes and answers
 * any Range from its start to the end of the file. One test reads a range and then the whole file
 * through the proxy, which fills the proxy's cache. It polls the cache index until the whole file
 * is cached, then stops the remote server, so the last range can only come from the cache.
 */
package com.ximalaya.subting.android.transaction.proxy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;
import com.ximalaya.subting.android.AppConstants;
import com.ximalaya.subting.android.util.ToolUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Arrays;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The player streams through StreamProxy: same bytes, Range answered 206, and the cache serves once the remote is gone. */
@RunWith(RobolectricTestRunner.class)
public class StreamProxyTest {
	/**
	 * Shared buffer, filled with the same bytes on each run by the seeded Random below.
	 */
	private static final byte[] SOUND = new byte[300000];

	@Test
	public void proxyAnswersSameBytesAndRangesAndServesFromCache() throws Exception {
		new Random(7).nextBytes(SOUND);
		// Port 0 lets the system pick a free loopback port.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/sound.mp3", ex -> {
			String range = ex.getRequestHeaders().getFirst("Range");
			// Skips the six characters of "bytes=" and reads up to the dash: "bytes=1000-1999"
			// gives 1000. The end of the range is ignored.
			int from = range == null ? 0 : Integer.parseInt(range.substring(6, range.indexOf('-')));
			ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
			if (range != null) {
				// The end is always the last byte, so the remote sends more than a bounded range
				// asks for.
				ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (SOUND.length - 1) + "/" + SOUND.length);
			}
			ex.sendResponseHeaders(range == null ? 200 : 206, SOUND.length - from);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(SOUND, from, SOUND.length - from);
			} catch (IOException closedByProxy) {
			}
		});
		server.start();
		String remote = "http://127.0.0.1:" + server.getAddress().getPort() + "/sound.mp3";
		// The local proxy address that stands for the remote sound.
		String local = StreamProxy.initInstance().createUri(remote, null).toString();

		HttpURLConnection range = get(local, "bytes=1000-1999");
		assertEquals(206, range.getResponseCode());
		// Only the 1000 bytes asked for are sent, although the remote sent everything from 1000 to
		// the end.
		assertEquals("1000", range.getHeaderField("Content-Length"));
		assertEquals("bytes 1000-1999/300000", range.getHeaderField("Content-Range"));
		assertArrayEquals(Arrays.copyOfRange(SOUND, 1000, 2000), read(range));

		// A request without Range gets 200 and the whole sound, which also fills the cache.
		HttpURLConnection full = get(local, null);
		assertEquals(200, full.getResponseCode());
		assertArrayEquals(SOUND, read(full));

		File dir = new File(AppConstants.INCOM_AUDIO_FILE_DIRECTORY);
		File chunk = new File(dir, ToolUtil.md5(remote) + ".chunk");
		File index = new File(dir, ToolUtil.md5(remote) + ".index");
		// Polls up to 100 times at 50 ms, about five seconds, until the index shows the cache
		// holding the file from byte 0 to the end.
		for (int i = 0; i < 100 && ReadThread.CacheIndex.load(chunk, index).cachedEnd(0) < SOUND.length; i++) {
			Thread.sleep(50);
		}
		server.stop(0);
		// A suffix range for the last 500 bytes: 300000 − 500 = 299500, up to 299999.
		HttpURLConnection cached = get(local, "bytes=-500");
		assertEquals(206, cached.getResponseCode());
		assertEquals("bytes 299500-299999/300000", cached.getHeaderField("Content-Range"));
		assertArrayEquals(Arrays.copyOfRange(SOUND, 299500, 300000), read(cached));
	}

	private static HttpURLConnection get(String url, String range) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		// A stalled proxy fails the read after ten seconds instead of hanging the test.
		conn.setReadTimeout(10000);
		if (range != null) {
			conn.setRequestProperty("Range", range);
		}
		return conn;
	}

	private static byte[] read(HttpURLConnection conn) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (InputStream in = conn.getInputStream()) {
			byte[] buffer = new byte[8192];
			int n;
			// Reads until end of stream; the stream is closed by try-with-resources.
			while ((n = in.read(buffer)) != -1) {
				bytes.write(buffer, 0, n);
			}
		}
		return bytes.toByteArray();
	}
}
