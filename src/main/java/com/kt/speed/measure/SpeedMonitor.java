/*
 * Keeps a process-wide registry of byte counters, each found by a string session id, so code
 * holding only the id can feed the counter. createInstance registers a new counter, start enables
 * counting, addCount adds to a running total and to an interval sum, and stop disables counting
 * and drops the counter from the registry.
 */
package com.kt.speed.measure;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class SpeedMonitor {
	private static final Map<String, SpeedMonitor> instanceMap = new ConcurrentHashMap<>();
	private static AtomicLong sequenceId = new AtomicLong();

	private AtomicLong total = new AtomicLong();
	private AtomicLong interval = new AtomicLong();

	private String sessionId = "";

	private boolean running = false;

	private SpeedMonitor() {
	}

	public static SpeedMonitor createInstance() {
		SpeedMonitor instance = new SpeedMonitor();

		// Ids come from one shared counter starting at 1, so sessions get "1", "2" and so on, with
		// no repeats within a run.
		long seqId = sequenceId.incrementAndGet();
		String sessionId = String.valueOf(seqId);
		instance.setSessionId(sessionId);

		instanceMap.put(sessionId, instance);

		return instance;
	}

	/**
	 * Returns null for an id never issued or already released.
	 */
	public static SpeedMonitor getInstance(String sessionId) {
		return instanceMap.get(sessionId);
	}

	/**
	 * Get Total Bytes
	 */
	public long getTotal() {
		return total.get();
	}

	/**
	 * Get Interval Bytes
	 */
	public long getInterval() {
		// Reading clears the sum, so each call returns the bytes added since the previous call.
		return interval.getAndSet(0);
	}

	/**
	 * Add Counter
	 */
	public void addCount(long value) {
		if (running == false) {
			return;
		}

		total.addAndGet(value);
		interval.addAndGet(value);
	}

	public String getSessionId() {
		return this.sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public boolean isRunning() {
		return running;
	}

	public void start() {
		running = true;
	}

	public void stop() {
		running = false;
		release(this.sessionId);
	}

	public void release(String sessionId) {
		instanceMap.remove(sessionId);
	}
}
