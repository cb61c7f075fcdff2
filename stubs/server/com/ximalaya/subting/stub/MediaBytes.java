/*
 * Stand-in for the app's content server (compiled for the tests and the start command only, not into the app).
 * The bytes of the files the content server links to, generated from their names so that each name always gives
 * the same bytes: audio (its length follows from the track's duration and bit rate), images (a small PNG in a
 * colour drawn from the name), APKs and web pages.
 */
package com.ximalaya.subting.stub;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class MediaBytes {

	private MediaBytes() { }

	/** A seed drawn from a name. */
	public static long seed(String name) {
		long h = 1125899906842597L;
		for (int i = 0; i < name.length(); i++) {
			h = 31 * h + name.charAt(i);
		}
		return h;
	}

	private static long mix(long z) {
		z = (z ^ (z >>> 30)) * 0xbf58476d1ce4e5b9L;
		z = (z ^ (z >>> 27)) * 0x94d049bb133111ebL;
		return z ^ (z >>> 31);
	}

	/** Fills buffer[0..length) with the bytes from position {@code from} of the stream that {@code seed} gives. */
	public static void fill(long seed, long from, byte[] buffer, int length) {
		for (int i = 0; i < length; i++) {
			long position = from + i;
			long block = mix(seed + 0x9E3779B97F4A7C15L * (position >>> 3));
			buffer[i] = (byte) (block >>> ((position & 7) * 8));
		}
	}

	/** The length of a generated APK: between 64 and 128 KB, by its name. */
	public static long apkLength(String name) {
		return 65536 + ((seed(name) >>> 1) % 65536);
	}

	/** The edge of a generated image, by the size its name ends with. */
	public static int imageEdge(String name) {
		if (name.endsWith("_86") || name.endsWith("_small")) {
			return 86;
		}
		if (name.endsWith("_medium")) {
			return 120;
		}
		if (name.endsWith("_large") || name.endsWith("_big")) {
			return 290;
		}
		return 160;
	}

	/** A square PNG in a colour drawn from the name, with a lighter square in its middle. */
	public static byte[] png(String name) {
		int edge = imageEdge(name);
		long seed = mix(seed(name));
		int r = (int) (seed & 0x7f) + 40, g = (int) ((seed >>> 8) & 0x7f) + 40, b = (int) ((seed >>> 16) & 0x7f) + 40;
		try {
			ByteArrayOutputStream raw = new ByteArrayOutputStream();
			DeflaterOutputStream deflater = new DeflaterOutputStream(raw);
			byte[] row = new byte[1 + edge * 3];
			for (int y = 0; y < edge; y++) {
				for (int x = 0; x < edge; x++) {
					boolean inner = x >= edge / 4 && x < edge * 3 / 4 && y >= edge / 4 && y < edge * 3 / 4;
					row[1 + x * 3] = (byte) (inner ? r + 80 : r);
					row[2 + x * 3] = (byte) (inner ? g + 80 : g);
					row[3 + x * 3] = (byte) (inner ? b + 80 : b);
				}
				deflater.write(row);
			}
			deflater.close();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			DataOutputStream data = new DataOutputStream(out);
			data.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
			ByteArrayOutputStream header = new ByteArrayOutputStream();
			DataOutputStream h = new DataOutputStream(header);
			h.writeInt(edge);
			h.writeInt(edge);
			h.write(new byte[] { 8, 2, 0, 0, 0 });
			chunk(data, "IHDR", header.toByteArray());
			chunk(data, "IDAT", raw.toByteArray());
			chunk(data, "IEND", new byte[0]);
			return out.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void chunk(DataOutputStream out, String type, byte[] body) throws IOException {
		byte[] typeBytes = type.getBytes("US-ASCII");
		CRC32 crc = new CRC32();
		crc.update(typeBytes);
		crc.update(body);
		out.writeInt(body.length);
		out.write(typeBytes);
		out.write(body);
		out.writeInt((int) crc.getValue());
	}

	/** A plain web page with a title and a text. */
	public static String html(String title, String text) {
		return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + escape(title) + "</title></head>\n<body><h1>"
				+ escape(title) + "</h1>\n<p>" + escape(text) + "</p></body></html>\n";
	}

	private static String escape(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
