/*
 * Serves one player request from the cache chunk file, starting remote downloads for the parts not
 * yet cached. exchange loads the index named by the hash of the URL, then gets the total length
 * from it or from a first ReadThread. It answers with 200 or 206 headers, and send then copies
 * bytes out of the chunk file as they become available. Bytes can come from cached segments or
 * from what the current ReadThread has written. When neither covers the position, send replaces
 * the thread with one that starts there and stops at the next cached segment. doExchange closes
 * the socket in every case.
 */
package com.ximalaya.subting.android.transaction.proxy;

import com.ximalaya.subting.android.AppConstants;
import com.ximalaya.subting.android.util.ToolUtil;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.Socket;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 处理播放器发给代理的一次请求: 已缓存的部分从.chunk文件读出, 其余部分由ReadThread从远端读入缓存后再发出。
 * 支持Range请求(206, Content-Range)
 */
public class RequestHandler implements ExchangeHandler {
	private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");

	private Socket socket;
	private String url;
	private volatile ReadThread readThread;
	private volatile boolean stopped = false;
	private File chunkFile;
	private File indexFile;
	private ReadThread.CacheIndex cacheIndex;

	public RequestHandler(Socket socket, String url) {
		this.socket = socket;
		this.url = url;
	}

	@Override
	public void doExchange(HttpExchange exchange) throws IOException {
		try {
			exchange(exchange);
		} finally {
			socket.close();
		}
	}

	private void exchange(HttpExchange exchange) throws IOException {
		Map<String, String> headers = new LinkedHashMap<String, String>();
		if (url == null) {
			exchange.sendResponseHeaders(404, "Not Found", headers);
			return;
		}
		File dir = new File(AppConstants.INCOM_AUDIO_FILE_DIRECTORY);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		String name = ToolUtil.md5(url);
		chunkFile = new File(dir, name + ".chunk");
		indexFile = new File(dir, name + ".index");
		cacheIndex = ReadThread.CacheIndex.load(chunkFile, indexFile);

		long[] range = parseRange(exchange.getRequestHeader("Range"));
		long total = cacheIndex.total;
		String contentType = cacheIndex.contentType;
		if (total < 0) {
			// 没有缓存索引: 先向远端请求, 得到文件长度
			startReadThread(range != null && range[0] >= 0 ? range[0] : 0, -1);
			int code = readThread.waitForResponse();
			if (code / 100 != 2) {
				// Any status outside 2xx is passed on, and 502 is sent when no status was
				// received.
				exchange.sendResponseHeaders(code > 0 ? code : 502, "Error", headers);
				return;
			}
			total = readThread.getTotalLength();
			contentType = readThread.getContentType();
			// The total is stored only in memory here; the index file gets it when a ReadThread
			// records a segment.
			cacheIndex.total = total;
		}

		long start = 0;
		long end = total - 1; // total未知时为-2, 一直发到远端结束
		// A Range header is honoured only when the total is known; otherwise a 200 carries the
		// whole stream.
		boolean partial = range != null && total >= 0;
		if (partial) {
			if (range[0] >= 0) {
				start = range[0];
				// An end at or past the last byte is clamped, e.g. with total 5000,
				// "bytes=100-9999" sends 100-4999.
				if (range[1] >= 0 && range[1] < end) {
					end = range[1];
				}
			} else if (range[1] >= 0) {
				// Suffix form: with total 5000, "bytes=-500" sends 4500-4999.
				start = Math.max(0, total - range[1]);
			}
			if (start >= total) {
				headers.put("Content-Range", "bytes */" + total);
				exchange.sendResponseHeaders(416, "Requested Range Not Satisfiable", headers);
				return;
			}
		}
		headers.put("Content-Type", contentType != null ? contentType : "audio/mpeg");
		headers.put("Accept-Ranges", "bytes");
		if (total >= 0) {
			// The end is inclusive, so 100-4999 gives Content-Length 4900.
			headers.put("Content-Length", String.valueOf(end - start + 1));
		}
		if (partial) {
			headers.put("Content-Range", "bytes " + start + "-" + end + "/" + total);
			exchange.sendResponseHeaders(206, "Partial Content", headers);
		} else {
			exchange.sendResponseHeaders(200, "OK", headers);
		}
		if ("HEAD".equalsIgnoreCase(exchange.getRequestMethod())) {
			return;
		}
		send(exchange.getResponseBody(), start, end);
	}

	/** 发出[start, end]的字节; end < 0 时发到远端结束 */
	private void send(OutputStream out, long start, long end) throws IOException {
		RandomAccessFile raf = null;
		byte[] buffer = new byte[8192];
		long pos = start;
		try {
			while (!stopped && (end < 0 || pos <= end)) {
				ReadThread rt = readThread;
				// Bytes are available up to the end of the cached segment holding pos, or further
				// up to the thread's position when pos lies inside what the thread has written.
				long available = cacheIndex.cachedEnd(pos);
				if (rt != null && rt.getFrom() <= pos && pos < rt.getPosition()) {
					available = Math.max(available, rt.getPosition());
				}
				if (available > pos) {
					int len = (int) Math.min(buffer.length, available - pos);
					// Clamps to the inclusive end, e.g. pos 4990 and end 4999 read at most 10
					// bytes.
					if (end >= 0 && end - pos + 1 < len) {
						len = (int) (end - pos + 1);
					}
					if (raf == null) {
						raf = new RandomAccessFile(chunkFile, "r");
					}
					raf.seek(pos);
					raf.readFully(buffer, 0, len);
					out.write(buffer, 0, len);
					pos += len;
					continue;
				}
				// The thread has ended with pos inside its range: a failure aborts the response,
				// and an open-ended response is complete.
				if (rt != null && rt.isFinished() && rt.getFrom() <= pos && pos <= rt.getPosition()) {
					if (rt.isFailed()) {
						throw new IOException("remote read failed at " + pos);
					}
					if (end < 0) {
						break; // 远端已结束
					}
				}
				// A new download is needed when there is none, the current one has ended, or pos
				// lies outside [from, position]. It starts at pos and stops at the next cached
				// start, or at total.
				if (rt == null || rt.isFinished() || pos < rt.getFrom() || pos > rt.getPosition()) {
					startReadThread(pos, cacheIndex.nextStart(pos));
					rt = readThread;
				}
				// Blocks until the thread has written past pos or has finished, then the loop
				// checks again.
				rt.waitForData(pos);
			}
			out.flush();
		} finally {
			if (raf != null) {
				raf.close();
			}
		}
	}

	private void startReadThread(long from, long limit) {
		ReadThread old = readThread;
		if (old != null) {
			old.close();
			// The old thread's bytes are merged into the in-memory index at once so send can keep
			// using them; the old thread also writes its segment to the index file when it ends.
			cacheIndex.add(old.getFrom(), old.getPosition());
		}
		ReadThread rt = new ReadThread(url, chunkFile, indexFile, from, limit);
		readThread = rt;
		rt.start();
	}

	/** "bytes=a-b" → {a, b}, 缺的一端为-1; 没有或不认识时返回null */
	private static long[] parseRange(String range) {
		if (range == null) {
			return null;
		}
		Matcher m = RANGE.matcher(range.trim());
		// "bytes=-" has neither end and counts as no range; values with several ranges fail the
		// pattern and are also ignored.
		if (!m.matches() || (m.group(1).length() == 0 && m.group(2).length() == 0)) {
			return null;
		}
		return new long[] { m.group(1).length() == 0 ? -1 : Long.parseLong(m.group(1)),
				m.group(2).length() == 0 ? -1 : Long.parseLong(m.group(2)) };
	}

	@Override
	public void pause() {
		ReadThread rt = readThread;
		if (rt != null) {
			rt.pauseReading();
		}
	}

	@Override
	public void resume() {
		ReadThread rt = readThread;
		if (rt != null) {
			rt.resumeReading();
		}
	}

	@Override
	public void stopStreaming() {
		stopped = true;
		ReadThread rt = readThread;
		if (rt != null) {
			rt.close();
		}
	}

	@Override
	public void close() {
		stopStreaming();
		try {
			socket.close();
		} catch (IOException e) {
		}
	}

	@Override
	public boolean isAlive() {
		return !stopped && !socket.isClosed();
	}

	@Override
	public ReadThread getReadThread() {
		return readThread;
	}
}
