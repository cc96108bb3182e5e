package com.kt.speed.measure;

/**
 * Result of one trace: the last hop tried and the path as "hop:ip:rtt|" entries.
 */
public class TraceRouteResult {
	private final int hopCount;
	private final String path;

	public TraceRouteResult(int hopCount, String path) {
		this.hopCount = hopCount;
		this.path = path;
	}

	public int getHopCount() {
		return hopCount;
	}

	public String getPath() {
		return path;
	}
}
