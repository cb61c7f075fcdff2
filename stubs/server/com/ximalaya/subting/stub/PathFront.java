/*
 * Stand-in for the app's content server (compiled for the tests and the start command only, not into the app).
 * The front of ContentServer on port 80. The app asks for one path with a doubled slash ({SUB}/{ID}/tracks/{id},
 * i.e. "GET //1/tracks/.."), which the JDK's HttpServer refuses before any handler sees it ("Bad request URI").
 * This front passes each connection on to the HttpServer and, in the head of each request on it, writes a path
 * that starts with "//" with a single "/"; all other bytes pass unchanged.
 */
package com.ximalaya.subting.stub;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class PathFront implements Runnable {

	private final ServerSocket serverSocket;
	private final int backPort;

	public PathFront(ServerSocket serverSocket, int backPort) {
		this.serverSocket = serverSocket;
		this.backPort = backPort;
	}

	public void close() throws IOException {
		serverSocket.close();
	}

	/** Accepts connections until the server socket is closed. */
	public void run() {
		while (!serverSocket.isClosed()) {
			try {
				final Socket client = serverSocket.accept();
				final Socket back = new Socket();
				back.connect(new InetSocketAddress(ContentServer.HOST, backPort));
				daemon(new Runnable() {
					public void run() {
						requests(client, back);
					}
				});
				daemon(new Runnable() {
					public void run() {
						copy(back, client);
					}
				});
			} catch (IOException e) {
				// closed, or one connection failed: go on while the socket is open
			}
		}
	}

	static void daemon(Runnable runnable) {
		Thread t = new Thread(runnable, "content-server-front");
		t.setDaemon(true);
		t.start();
	}

	/** Client to server: request by request, the head (with its path mended) and then its body of Content-Length bytes. */
	private static void requests(Socket client, Socket back) {
		try {
			InputStream in = new BufferedInputStream(client.getInputStream());
			OutputStream out = back.getOutputStream();
			String head;
			while ((head = readHead(in)) != null) {
				int space = head.indexOf(' ');
				if (space > 0 && head.startsWith("//", space + 1)) {
					int slashes = space + 1;
					while (head.charAt(slashes) == '/') {
						slashes++;
					}
					head = head.substring(0, space + 1) + "/" + head.substring(slashes);
				}
				out.write(head.getBytes("ISO-8859-1"));
				out.flush();
				String lower = head.toLowerCase();
				if (lower.contains("\ntransfer-encoding:")) {
					// a chunked body: pass the rest of the connection as it is
					pass(in, out, Long.MAX_VALUE);
					break;
				}
				int at = lower.indexOf("\ncontent-length:");
				if (at >= 0) {
					int end = lower.indexOf('\r', at);
					pass(in, out, Long.parseLong(lower.substring(at + "\ncontent-length:".length(), end).trim()));
				}
			}
			back.shutdownOutput();
		} catch (IOException e) {
			closeBoth(client, back);
		} catch (RuntimeException e) {
			closeBoth(client, back);
		}
	}

	/** Server to client: every byte, then both sockets are closed. */
	private static void copy(Socket back, Socket client) {
		try {
			pass(back.getInputStream(), client.getOutputStream(), Long.MAX_VALUE);
		} catch (IOException e) {
			// one side closed
		} finally {
			closeBoth(client, back);
		}
	}

	/** The head of the next request up to and with its blank line, or null at the end of the stream. */
	private static String readHead(InputStream in) throws IOException {
		ByteArrayOutputStream head = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) >= 0) {
			head.write(b);
			if (b == '\n') {
				byte[] bytes = head.toByteArray();
				int n = bytes.length;
				if (n >= 4 && bytes[n - 2] == '\r' && bytes[n - 3] == '\n' && bytes[n - 4] == '\r' || n >= 2 && bytes[n - 2] == '\n') {
					return head.toString("ISO-8859-1");
				}
			}
		}
		return null;
	}

	private static void pass(InputStream in, OutputStream out, long count) throws IOException {
		byte[] buffer = new byte[65536];
		while (count > 0) {
			int n = in.read(buffer, 0, (int) Math.min(buffer.length, count));
			if (n < 0) {
				break;
			}
			out.write(buffer, 0, n);
			out.flush();
			count -= n;
		}
	}

	private static void closeBoth(Socket a, Socket b) {
		try {
			a.close();
		} catch (IOException ignored) {
			// already closed
		}
		try {
			b.close();
		} catch (IOException ignored) {
			// already closed
		}
	}
}
