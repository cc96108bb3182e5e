package com.kt.speed.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the ';'-terminated messages of the multi speed protocol.
 */
public final class SocketUtils {
	private SocketUtils() {}

	/**
	 * Reads one message byte by byte up to and including its ';', never past it, so raw data that
	 * follows stays in the stream. Returns null when the timeout passes or the stream ends first.
	 */
	public static String readMessage(InputStream in, long timeoutMillis) throws IOException {
		StringBuilder message = new StringBuilder();
		long deadline = System.currentTimeMillis() + timeoutMillis;

		while (System.currentTimeMillis() < deadline) {
			if (in.available() > 0) {
				int b = in.read();
				if (b < 0) return null;

				message.append((char) b);
				if (b == ';') return message.toString();
			} else {
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return null;
				}
			}
		}
		return null;
	}
}
