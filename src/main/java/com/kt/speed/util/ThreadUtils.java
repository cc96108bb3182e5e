package com.kt.speed.util;

/**
 * Thread helpers for the measuring threads.
 */
public final class ThreadUtils {
	private ThreadUtils() {}

	/**
	 * Sets the current thread's priority. A SecurityException is ignored.
	 */
	public static void setThreadPriority(int priority) {
		try {
			Thread.currentThread().setPriority(priority);
		} catch (SecurityException e) {
			// no operator
		}
	}

	/**
	 * Sleeps coarsely, then waits finely for the last 2 ms, so it returns close to millis after
	 * the call.
	 */
	public static void accurateSleep(long millis) throws InterruptedException {
		long end = System.nanoTime() + millis * 1_000_000L;
		long left;

		while ((left = end - System.nanoTime()) > 0) {
			if (left > 2_000_000L) {
				Thread.sleep(left / 1_000_000L - 1);
			} else {
				Thread.yield();
			}
		}
	}
}
