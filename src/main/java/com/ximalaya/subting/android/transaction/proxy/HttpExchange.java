/*
 * Parses one HTTP request from a proxy socket and writes the reply on the same socket. The
 * constructor reads the request line and the headers byte by byte and stops at the first blank
 * line, so any request body stays unread. Header names are stored lower-cased so lookups ignore
 * case. To reply, call sendResponseHeaders first and then write to getResponseBody; both use the
 * socket's output stream.
 */
package com.ximalaya.subting.android.transaction.proxy;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

/**
 * 代理收到的一次HTTP请求: 解析请求行和请求头, 并提供写回应答的输出流
 */
public class HttpExchange {
	private Socket socket;
	private String method;
	private Map<String, String> headers = new HashMap<String, String>();

	public HttpExchange(Socket socket) throws IOException {
		this.socket = socket;
		InputStream in = socket.getInputStream();
		String requestLine = readLine(in);
		if (requestLine == null) {
			throw new IOException("empty request");
		}
		// Only the method is kept, so "GET /x HTTP/1.1" yields "GET"; the target and the version
		// are ignored.
		String[] parts = requestLine.split(" ");
		if (parts.length < 2) {
			throw new IOException("bad request line: " + requestLine);
		}
		method = parts[0];
		String line;
		while ((line = readLine(in)) != null && line.length() > 0) {
			int colon = line.indexOf(':');
			// Lines with no colon, or with the colon first, are dropped; a repeated header name
			// keeps its last value.
			if (colon > 0) {
				headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
			}
		}
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		// Reads up to the next LF and drops every CR, so both CRLF and bare LF endings work; null
		// comes back only when the stream ends before any byte.
		while ((c = in.read()) != -1 && c != '\n') {
			if (c != '\r') {
				line.write(c);
			}
		}
		if (c == -1 && line.size() == 0) {
			return null;
		}
		return line.toString("ISO-8859-1");
	}

	public String getRequestMethod() {
		return method;
	}

	/** 请求头的值, 名字不区分大小写, 没有时为null */
	public String getRequestHeader(String name) {
		return headers.get(name.toLowerCase());
	}

	/** 写出状态行和应答头 */
	public void sendResponseHeaders(int code, String reason, Map<String, String> responseHeaders) throws IOException {
		StringBuilder sb = new StringBuilder();
		sb.append("HTTP/1.1 ").append(code).append(' ').append(reason).append("\r\n");
		for (Map.Entry<String, String> header : responseHeaders.entrySet()) {
			sb.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
		}
		// Every reply closes the connection, so the body ends when the socket closes.
		sb.append("Connection: close\r\n\r\n");
		OutputStream out = getResponseBody();
		out.write(sb.toString().getBytes("ISO-8859-1"));
		out.flush();
	}

	public OutputStream getResponseBody() throws IOException {
		return socket.getOutputStream();
	}
}
