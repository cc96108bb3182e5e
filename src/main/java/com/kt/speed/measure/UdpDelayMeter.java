/*
 * Measures UDP round-trip delay to an echo server by sending numbered packets one at a time and
 * timing the matching replies. measure sends each probe under a shared lock and waits on it, while
 * an EchoReceiver thread reads replies and wakes the waiter when a reply carries the current
 * sequence id. Per-probe results go to the event handler, and the final statistics return as a
 * UdpDelayResult.
 */
package com.kt.speed.measure;

import com.kt.speed.error.MyInternalException;
import com.kt.speed.util.MathUtils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UdpDelayMeter {
	public static final int DEFAULT_PORT = 10014;

	public static final int ECHO_TIMEOUT = 500;
	public static final int DATA_SIZE = 32;

	private final Logger logger = LoggerFactory.getLogger(getClass());

	private int interval = 100;
	private int testCount = 100;
	private int testTimeout = 15000;

	/**
	 * Shared with the receiver thread; recvOk is reset before each send so every probe starts
	 * unanswered.
	 */
	private int sentSeqId = 0;
	private boolean recvOk = false;

	private final Object lock = new Object();

	private MeasureEventHandler handler;

	public UdpDelayResult measure(String ip) {
		return measure(ip, DEFAULT_PORT);
	}

	public UdpDelayResult measure(String ip, int port) {
		long startTimeMills = System.currentTimeMillis();

		try (DatagramSocket socket = new DatagramSocket()) {
			SocketAddress peer = new InetSocketAddress(InetAddress.getByName(ip), port);
			logger.debug("Socket open on {}", socket.getLocalSocketAddress());

			long sendTimeNanos = 0L;
			long recvTimeNanos = 0L;
			int sentCount = 0;
			int receivedCount = 0;
			int rtt = 0;
			int rttMin = Integer.MAX_VALUE;
			int rttMax = -1;
			int rttSum = 0;
			double rttAvg = 0;
			List<Long> values = new ArrayList<>(testCount);

			byte[] buffer = new byte[DATA_SIZE];
			for (int i = 0; i < buffer.length; i++) {
				buffer[i] = 'a';
			}

			EchoReceiver receiver = new EchoReceiver(socket);
			receiver.start();

			// Ignore First Packet
			for (int i = -1; i < testCount; i++) {
				setBytesFromInt(buffer, i);
				DatagramPacket sendPacket = new DatagramPacket(buffer, DATA_SIZE, peer);

				synchronized (lock) {
					sentSeqId = i;
					recvOk = false;
					sendTimeNanos = System.nanoTime();
					// Sending while holding the lock keeps the receiver from setting recvOk until
					// wait releases the lock, so a fast reply cannot be missed.
					socket.send(sendPacket);
					lock.wait(i < 0 ? 100 : ECHO_TIMEOUT);
				}

				if (i < 0) continue;

				recvTimeNanos = System.nanoTime();
				sentCount++;

				if (recvOk) {
					receivedCount++;

					// The nanosecond difference is cast to int before dividing, so 2,500,000 ns
					// gives 2 ms.
					rtt = (int) (recvTimeNanos - sendTimeNanos) / 1_000_000;
					if (rtt < rttMin) {
						rttMin = rtt;
					}
					if (rtt > rttMax) {
						rttMax = rtt;
					}
					rttSum += rtt;
					rttAvg = (double) rttSum / (double) receivedCount;
					// Only answered probes enter the standard deviation input.
					values.add((long) rtt);
				} else {
					// A lost probe reports rtt -1, and if the last probe is lost the returned
					// result carries -1 too.
					rtt = -1;
				}

				callback(sentCount, receivedCount, rtt, rttAvg);

				// A testTimeout of 0 or less turns off the overall time limit.
				if (testTimeout > 0 && System.currentTimeMillis() > startTimeMills + testTimeout) {
					logger.debug("Stop measure UDP Delay. MAX_TIME is over");
					break;
				}

				// With interval 100, a 30 ms reply sleeps 70 ms and a lost probe's -1 sleeps 101
				// ms.
				long sleepMills = interval - rtt;
				if (sleepMills > 0) {
					Thread.sleep(sleepMills);
				}
			}

			// values holds only answered probes; when none were answered rttMin stays
			// Integer.MAX_VALUE and rttMax -1.
			double rttStd = MathUtils.calcStandardDeviation(values);

			return new UdpDelayResult(rtt, sentCount, receivedCount, rttMin, rttMax,
				MathUtils.round(rttAvg, 3), MathUtils.round(rttStd, 3));
		} catch (IOException e) {
			logger.error("Failed to measure UDP delay", e);
			throw new MyInternalException("error.network");
		} catch (RuntimeException e) {
			logger.error("Failed to measure UDP delay", e);
			throw new MyInternalException("error.internal");
		} catch (InterruptedException e) {
			// After an interrupt the flag is restored and measure returns null instead of a
			// result.
			Thread.currentThread().interrupt();
		}

		return null;
	}

	private void callback(int sentCount, int receivedCount, int rtt, double rttAvg) {
		MeasureEvent event = new MeasureEvent(MeasureEventType.UDP);
		event.setMeasureValue("SENT_COUNT", sentCount);
		event.setMeasureValue("RECEIVED_COUNT", receivedCount);
		event.setMeasureValue("RTT", rtt);
		event.setMeasureValue("RTT_AVG", MathUtils.round(rttAvg, 3));

		if (handler != null) handler.handleEvent(event);
	}

	class EchoReceiver extends Thread {
		DatagramSocket socket = null;
		private boolean finish = false;

		public EchoReceiver(DatagramSocket socket) {
			this.socket = socket;
		}

		@Override
		public void run() {
			logger.debug("Start Echo Receiver");
			// The loop ends on an IOException, such as the one receive throws once measure's
			// try-with-resources closes the socket.
			while (!finish) {
				try {
					byte[] buffer = new byte[1024];
					DatagramPacket receivePacket = new DatagramPacket(buffer, buffer.length);

					socket.receive(receivePacket);

					// Replies of 4 bytes or fewer are ignored, and a reply with another probe's id
					// is dropped without waking measure.
					if (receivePacket.getLength() > 4) { // the first 4 bytes carry the sequence id
						int recvSeqId = getIntFromBytes(receivePacket.getData());
						if (recvSeqId == sentSeqId) {
							synchronized (lock) {
								recvOk = true;
								lock.notifyAll();
							}
						}
					}
				} catch (IOException e) {
					break;
				}
			}

			logger.debug("Shutdown Echo Receiver");
		}
	}

	/**
	 * Writes i big-endian into the first four bytes, so -1 becomes four 0xFF bytes.
	 */
	public static void setBytesFromInt(byte[] bytes, int i ) {
		bytes[0] = (byte)  ((i >> 24) & 0xFF );
		bytes[1] = (byte)  ((i >> 16) & 0xFF );
		bytes[2] = (byte)  ((i >> 8 ) & 0xFF );
		bytes[3] = (byte)  (i & 0XFF);
	}

	/**
	 * Reads the first four bytes back big-endian, mapping each negative byte to 0-255; four 255
	 * bytes sum to -1 by int overflow, matching setBytesFromInt.
	 */
	public static int getIntFromBytes(byte[] bytes){
		int[] x = new int[bytes.length];

		for (var i = 0; i < 4; i ++){ 
			x[i] = bytes[i] < 0 ? bytes[i] + 256 : bytes[i];
		}

		return (x[0] << 24) + (x[1] << 16) + (x[2] << 8) + x[3];
	}

	public int getInterval() {
		return interval;
	}

	public void setInterval(int interval) {
		this.interval = interval;
	}

	public int getTestCount() {
		return testCount;
	}

	public void setTestCount(int testCount) {
		this.testCount = testCount;
	}

	public int getTestTimeout() {
		return testTimeout;
	}

	public void setTestTimeout(int testTimeout) {
		this.testTimeout = testTimeout;
	}

	public MeasureEventHandler getHandler() {
		return handler;
	}

	public void setHandler(MeasureEventHandler handler) {
		this.handler = handler;
	}
}
