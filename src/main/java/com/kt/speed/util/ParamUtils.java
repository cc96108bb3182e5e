package com.kt.speed.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Parses the speed server's messages of the form NAME:K1=V1,K2=V2,...;
 */
public final class ParamUtils {
	private ParamUtils() {}

	/**
	 * A piece without '=' continues the previous value, so "PORT=10022,10023" keeps the value
	 * "10022,10023". A message with nothing after ':' gives an empty map.
	 */
	public static Map<String, String> getParamMap(String message) {
		Map<String, String> params = new LinkedHashMap<>();

		int start = message.indexOf(':');
		if (start < 0) return params;

		int end = message.indexOf(';', start);
		String body = message.substring(start + 1, end < 0 ? message.length() : end);

		String key = null;
		for (String piece : body.split(",")) {
			int eq = piece.indexOf('=');
			if (eq >= 0) {
				key = piece.substring(0, eq).trim();
				params.put(key, piece.substring(eq + 1).trim());
			} else if (key != null) {
				params.put(key, params.get(key) + "," + piece.trim());
			}
		}
		return params;
	}
}
