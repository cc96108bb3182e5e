/*
 * Counts bytes into a running total and into an interval sum that getInterval reads and clears;
 * addCount is ignored before start and after stop, and unlike SpeedMonitor no registry is kept.
 */
package com.kt.speed.measure;

import java.util.concurrent.atomic.AtomicLong;

public class TrafficCounter {
	private AtomicLong total = new AtomicLong();
	private AtomicLong interval = new AtomicLong();

	private boolean running = false;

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

	public boolean isRunning() {
		return running;
	}

	public void start() {
		running = true;
	}

	public void stop() {
		running = false;
	}
}
