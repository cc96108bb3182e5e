/*
 * Background thread that closes a socket once a delay in milliseconds has passed, unless
 * `cancel()` is called first. It polls every 100 ms, so the close or the cancel takes effect up to
 * about 100 ms late. Start it with `start()` after construction.
 */
package com.kt.speed.core;

import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DelayedSocketCloser extends Thread {
	private final Logger logger = LoggerFactory.getLogger(getClass());
	
	private Socket socket = null;
	private long delay = 0;
	private volatile boolean canceled = false;
	
	/**
	 * Shared counter giving each running closer a distinct thread name, e.g. SocketCloser-1,
	 * SocketCloser-2.
	 */
	private static AtomicInteger seqId = new AtomicInteger();
	
	public DelayedSocketCloser(Socket socket, long delay) {
		this.socket = socket;
		this.delay = delay;
		
		// A delay below 1 ms is rejected.
		if (delay < 1) throw new IllegalArgumentException();
	}
	
	@Override
	public void run() {
		Thread.currentThread().setName("SocketCloser-" + seqId.incrementAndGet());
		logger.debug("Start DelayedSocketCloser. delay={} ms", this.delay);
		
		try {
			// check loop as much 100ms 
			long actionTime = System.currentTimeMillis() + this.delay;
			
			// `canceled` is volatile, so a `cancel()` from another thread is seen on the next
			// pass.
			while (!this.canceled) {
				if (System.currentTimeMillis() <= actionTime) {
					Thread.sleep(100L);
				} else {
					break;
				}
			}
			
			// socket closing
			if (this.socket != null && !this.canceled) {
				logger.info("Close socket by DelayedSocketCloser");
				this.socket.close();
			}
		} catch (InterruptedException e) {
			// Interruption ends the wait without closing the socket and restores the interrupt
			// flag.
			Thread.currentThread().interrupt();
		} catch (IOException e) {
			;
		}	
		
		logger.debug("Stop DelayedSocketCloser");
	}
	
	public void cancel() {
		this.canceled = true;
	}
}
