/*
 * Downloads one byte range of a remote file on its own daemon thread into the same offsets of a
 * local chunk file, and lets other threads follow its progress. run sends a Range request starting
 * at from and publishes the status code, total length and content type. It then copies the body
 * until limit, the end of the stream or close. Each write advances position under the monitor and
 * wakes waiters in waitForResponse and waitForData, which re-check at least once a second. When
 * run ends, it merges [from, position) into the index file through CacheIndex, whose static
 * methods lock the class so that index reads and rewrites do not interleave.
 */
package com.ximalaya.subting.android.transaction.proxy;

import com.ximalaya.subting.android.util.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * 从远端读取音频: 从from处开始下载(Range请求), 写入缓存文件(.chunk)的相同位置,
 * 读到limit或文件末尾为止; 结束时把读到的区间记入索引文件(.index)
 */
public class ReadThread extends Thread {
	private static final String TAG = "dl_mp3";
	private static final int TIMEOUT = 30000;

	private final String url;
	private final File chunkFile;
	private final File indexFile;
	private final long from;
	private final long limit;

	private volatile long position;
	private volatile int responseCode = 0;
	private volatile long totalLength = -1;
	private volatile String contentType;
	private volatile boolean finished = false;
	private volatile boolean failed = false;
	private volatile boolean closed = false;
	private volatile boolean paused = false;
	private volatile HttpURLConnection conn;

	/**
	 * @param limit 读到此位置(不含)为止, -1表示读到文件末尾
	 */
	public ReadThread(String url, File chunkFile, File indexFile, long from, long limit) {
		super("ReadThread");
		setDaemon(true);
		this.url = url;
		this.chunkFile = chunkFile;
		this.indexFile = indexFile;
		this.from = from;
		this.limit = limit;
		// position is the offset just past the last byte written, so [from, position) is what this
		// thread has put into the chunk file.
		this.position = from;
	}

	@Override
	public void run() {
		RandomAccessFile raf = null;
		InputStream in = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			// The request is always open-ended; the copy loop enforces limit, not the request.
			conn.setRequestProperty("Range", "bytes=" + from + "-");
			int code = conn.getResponseCode();
			contentType = conn.getContentType();
			long skip = 0;
			if (code == HttpURLConnection.HTTP_PARTIAL) {
				String contentRange = conn.getHeaderField("Content-Range");
				if (contentRange != null && contentRange.indexOf('/') > 0) {
					String total = contentRange.substring(contentRange.indexOf('/') + 1).trim();
					// Takes the total after the slash, e.g. "bytes 1000-4999/5000" gives 5000; "*"
					// means unknown and gives -1.
					totalLength = "*".equals(total) ? -1 : Long.parseLong(total);
				}
			} else if (code == HttpURLConnection.HTTP_OK) {
				// 服务器不支持Range, 从头发送
				totalLength = parseLong(conn.getHeaderField("Content-Length"));
				// A 200 reply starts at byte 0, so the first from bytes are discarded below to
				// line up with the chunk file offset.
				skip = from;
			}
			if (code != HttpURLConnection.HTTP_PARTIAL && code != HttpURLConnection.HTTP_OK) {
				failed = true;
			}
			// Published after totalLength and contentType, so a thread woken in waitForResponse
			// already sees both.
			setResponseCode(code);
			if (failed) {
				return;
			}
			in = conn.getInputStream();
			while (skip > 0) {
				long n = in.skip(skip);
				// skip may return fewer bytes than asked; zero or less is treated as a failure so
				// the loop cannot spin.
				if (n <= 0) {
					throw new IOException("cannot skip to " + from);
				}
				skip -= n;
			}
			raf = new RandomAccessFile(chunkFile, "rw");
			raf.seek(from);
			byte[] buffer = new byte[8192];
			while (!closed && (limit < 0 || position < limit)) {
				waitWhilePaused();
				int len = buffer.length;
				// Shortens the last read so nothing at or past limit is written, e.g. limit 10000
				// and position 9000 allow at most 1000 bytes.
				if (limit >= 0 && limit - position < len) {
					len = (int) (limit - position);
				}
				int n = in.read(buffer, 0, len);
				if (n == -1) {
					break;
				}
				raf.write(buffer, 0, n);
				// position is updated and waiters are woken under the monitor so waitForData sees
				// every step.
				synchronized (this) {
					position += n;
					notifyAll();
				}
			}
		} catch (IOException e) {
			// An exception that arrives after close counts as a close, not a failure.
			if (!closed) {
				failed = true;
				Logger.w(TAG, "ReadThread " + url + " @" + position, e);
			}
		} finally {
			try {
				if (raf != null) {
					raf.close();
				}
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
			}
			if (conn != null) {
				conn.disconnect();
			}
			// A segment is recorded only when the total length is known and at least one byte
			// arrived; with an unknown length the index file is left unchanged.
			if (totalLength >= 0 && position > from) {
				CacheIndex.record(chunkFile, indexFile, totalLength, contentType, from, position);
			}
			synchronized (this) {
				// If no status was ever set, for example because the connection failed, -1 is
				// published so waitForResponse returns -1 rather than 0.
				if (responseCode == 0) {
					failed = true;
					responseCode = -1;
				}
				finished = true;
				notifyAll();
			}
		}
	}

	private static long parseLong(String s) {
		try {
			return s == null ? -1 : Long.parseLong(s.trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	private synchronized void setResponseCode(int code) {
		responseCode = code;
		notifyAll();
	}

	private synchronized void waitWhilePaused() {
		while (paused && !closed) {
			try {
				// Each wait lasts at most one second, so close is noticed even without a wakeup;
				// an interrupt ends the wait.
				wait(1000);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** 等到远端应答, 返回其状态码; 连接失败为-1 */
	public synchronized int waitForResponse() {
		// The loop also stops on finished, so a thread that ends without a reply releases the
		// caller.
		while (responseCode == 0 && !finished) {
			try {
				wait(1000);
			} catch (InterruptedException e) {
				return -1;
			}
		}
		return responseCode;
	}

	/** 等到position超过pos, 或读取结束 */
	public synchronized void waitForData(long pos) {
		// Returns once position > pos, meaning the byte at pos is in the chunk file, or when
		// reading has ended either way; the caller must check which case applies.
		while (!finished && position <= pos) {
			try {
				wait(1000);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	public long getFrom() {
		return from;
	}

	public long getPosition() {
		return position;
	}

	public long getTotalLength() {
		return totalLength;
	}

	public String getContentType() {
		return contentType;
	}

	public boolean isFinished() {
		return finished;
	}

	public boolean isFailed() {
		return failed;
	}

	public synchronized void pauseReading() {
		paused = true;
	}

	public synchronized void resumeReading() {
		paused = false;
		notifyAll();
	}

	public void close() {
		// closed is set before the wakeup and the disconnect, so waiting loops and run's exception
		// handler both see it.
		closed = true;
		synchronized (this) {
			notifyAll();
		}
		HttpURLConnection connection = conn;
		if (connection != null) {
			connection.disconnect();
		}
	}

	/**
	 * 缓存索引: 文件总长度, 类型, 以及.chunk中已经写好的区间[from, to)
	 */
	static class CacheIndex {
		long total = -1;
		String contentType;
		/**
		 * Half-open [from, to) ranges, sorted by start and kept non-overlapping by add.
		 */
		List<long[]> segments = new ArrayList<long[]>();

		/** 读索引文件; .chunk不存在或比索引记录的短时, 已缓存的区间作废 */
		static synchronized CacheIndex load(File chunkFile, File indexFile) {
			CacheIndex index = new CacheIndex();
			if (!indexFile.exists()) {
				return index;
			}
			BufferedReader reader = null;
			try {
				reader = new BufferedReader(new InputStreamReader(new FileInputStream(indexFile), "UTF-8"));
				index.total = Long.parseLong(reader.readLine().trim());
				index.contentType = reader.readLine();
				if (index.contentType != null && index.contentType.length() == 0) {
					index.contentType = null;
				}
				String line;
				while ((line = reader.readLine()) != null) {
					String[] fromTo = line.split("-");
					if (fromTo.length == 2) {
						index.add(Long.parseLong(fromTo[0].trim()), Long.parseLong(fromTo[1].trim()));
					}
				}
			} catch (Exception e) {
				return new CacheIndex();
			} finally {
				try {
					if (reader != null) {
						reader.close();
					}
				} catch (IOException e) {
				}
			}
			// Only the last segment's end is checked against the chunk file length, e.g. segments
			// ending at 5000 need a file of at least 5000 bytes or all segments are dropped; total
			// and type are kept.
			long cachedEnd = index.segments.isEmpty() ? 0 : index.segments.get(index.segments.size() - 1)[1];
			if (!chunkFile.exists() || chunkFile.length() < cachedEnd) {
				index.segments.clear();
			}
			return index;
		}

		/** 把新读到的区间合并进索引文件 */
		static synchronized void record(File chunkFile, File indexFile, long total, String contentType, long from, long to) {
			CacheIndex index = load(chunkFile, indexFile);
			// Segments recorded under a different total are discarded, and the index restarts with
			// the new total.
			if (index.total != total) {
				index = new CacheIndex();
				index.total = total;
			}
			if (contentType != null) {
				index.contentType = contentType;
			}
			index.add(from, to);
			OutputStream out = null;
			try {
				// The whole file is rewritten each time from the merged in-memory index.
				out = new FileOutputStream(indexFile);
				StringBuilder sb = new StringBuilder();
				sb.append(index.total).append('\n');
				sb.append(index.contentType == null ? "" : index.contentType).append('\n');
				for (long[] segment : index.segments) {
					sb.append(segment[0]).append('-').append(segment[1]).append('\n');
				}
				out.write(sb.toString().getBytes("UTF-8"));
			} catch (IOException e) {
				Logger.w(TAG, "write index " + indexFile, e);
			} finally {
				try {
					if (out != null) {
						out.close();
					}
				} catch (IOException e) {
				}
			}
		}

		/** 合并区间[from, to), segments保持有序且不相交 */
		synchronized void add(long from, long to) {
			// Empty or reversed ranges are ignored.
			if (to <= from) {
				return;
			}
			List<long[]> merged = new ArrayList<long[]>();
			long[] added = new long[] { from, to };
			for (long[] segment : segments) {
				// Touching segments merge too: adding [100,200) to [0,100) gives [0,200), since
				// 100 is not less than 100.
				if (segment[1] < added[0] || segment[0] > added[1]) {
					merged.add(segment);
				} else {
					added[0] = Math.min(added[0], segment[0]);
					added[1] = Math.max(added[1], segment[1]);
				}
			}
			// The merged segment goes before the first remaining segment that starts at or after
			// it, which keeps the list sorted.
			int i = 0;
			while (i < merged.size() && merged.get(i)[0] < added[0]) {
				i++;
			}
			merged.add(i, added);
			segments = merged;
		}

		/** pos所在已缓存区间的结尾(不含); pos未缓存时返回pos */
		synchronized long cachedEnd(long pos) {
			for (long[] segment : segments) {
				// With segments [0,100) and [300,400), cachedEnd(350) is 400 and cachedEnd(150) is
				// 150.
				if (segment[0] <= pos && pos < segment[1]) {
					return segment[1];
				}
			}
			return pos;
		}

		/** pos之后第一个已缓存区间的开始, 没有时返回total */
		synchronized long nextStart(long pos) {
			for (long[] segment : segments) {
				// With the same segments, nextStart(150) is 300 and nextStart(350) is total; send
				// uses this as a read limit so a download stops where cached data begins.
				if (segment[0] > pos) {
					return segment[0];
				}
			}
			return total;
		}
	}
}
