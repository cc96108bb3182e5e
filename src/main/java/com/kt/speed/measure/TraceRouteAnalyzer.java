/*
 * Traces the route to a host hop by hop with ICMP echo requests, reporting each hop to the event
 * handler as it happens and collecting all hops into one summary string. The loop ends at the
 * target's reply, after maxHops hops, or once the overall time limit has passed. Hops are paced
 * hopInterval milliseconds apart.
 */
package com.kt.speed.measure;

import com.kt.speed.error.MyInternalException;
import com.kt.speed.icmp.IcmpConstants;
import com.kt.speed.icmp.IcmpEchoResult;
import com.kt.speed.icmp.IcmpEchoSession;
import com.sun.jna.Platform;

import java.io.IOException;
import java.net.InetAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TraceRouteAnalyzer {
	private final Logger logger = LoggerFactory.getLogger(getClass());

	private static final int DEFAULT_MAX_HOPS = 15;
	private static final int ECHO_TIMEOUT = 500;
	private static final int DATA_SIZE = 32;
	private static final int DEFAULT_INTERVAL = 500;

	private static final int TIME_LIMIT = 20000;

	private int maxHops = DEFAULT_MAX_HOPS;
	private int hopInterval = DEFAULT_INTERVAL;

	private MeasureEventHandler handler;

	/**
	 * Trace Route Command
	 */
	public TraceRouteResult trace(String target) {
		try {
			IcmpEchoSession icmpSession = IcmpEchoSession.create();

			InetAddress address = InetAddress.getByName(target);
			byte[] ipaddress = address.getAddress();

			long startTimeMills = System.currentTimeMillis();

			int hop = 0;
			StringBuilder paths = new StringBuilder();
			for (int i = 0; i < maxHops; i++) {
				long requestTimeMills = System.currentTimeMillis();
				hop = i + 1;
				int rtt = 0;
				String ip = "*";
				String message = "TIMED_OUT";

				// Each probe waits up to ECHO_TIMEOUT ms; a hop without a usable reply keeps ip
				// "*" and rtt 0.
				IcmpEchoResult result = icmpSession.sendIcmpEcho(ipaddress, i + 1, DATA_SIZE, ECHO_TIMEOUT);

				// Use only replies from the target or from an intermediate hop
				if ((Platform.isWindows() && (result.getStatus() == IcmpConstants.STATUS_SUCCESS
						|| result.getStatus() == IcmpConstants.STATUS_IP_TTL_EXPIRED_TRANSIT
						|| result.getStatus() == IcmpConstants.STATUS_IP_TTL_EXPIRED_REASSEM))
					|| (!Platform.isWindows() && (result.getType() == IcmpConstants.TYPE_SUCCESS
						|| result.getType() == IcmpConstants.TYPE_TIME_EXCEEDED))) {
					rtt = result.getRtt();
					ip = result.getAddress();
					message = result.getMessage();
					// An accepted status can still carry a TIMEOUT message, and its address and
					// time are then discarded as if no reply came.
					if ("TIMEOUT".equals(message)) {
						ip = "*";
						rtt = 0;
					}
				}

				logger.debug("TRACE hop={}, ip={}, rtt={}, message={}", hop, ip, rtt, message);
				// Each hop adds "hop:ip:rtt|", for example "3:*:0|" for a hop with no reply.
				paths.append(hop).append(':').append(ip).append(':').append(rtt).append('|');

				callback(hop, ip, rtt);

				// Reached Target Host
				if (result.getStatus() == IcmpConstants.STATUS_SUCCESS && result.getType() == IcmpConstants.TYPE_SUCCESS) {
					break;
				}

				// The limit is checked only after a hop completes, so the last probe can start
				// just before TIME_LIMIT and finish past it.
				if (System.currentTimeMillis() > startTimeMills + TIME_LIMIT) {
					logger.warn("Break Traceroute. MAX_TIME is Over");
					break;
				}

				// Waits out the rest of the interval measured from this hop's request: with 500 ms
				// and a 120 ms probe it sleeps 380 ms, and remainders of 9 ms or less are skipped.
				long sleepMills = requestTimeMills + hopInterval - System.currentTimeMillis();
				if (sleepMills > 9) {
					Thread.sleep(sleepMills);
				}
			}

			// hop is the last hop tried; with maxHops of 0 or less it stays 0 and the path is
			// empty.
			return new TraceRouteResult(hop, paths.toString());
		} catch (IOException e) {
			logger.error("Failed to traceroute", e);
			throw new MyInternalException("error.network");
		} catch (RuntimeException | InstantiationException | IllegalAccessException e) {
			logger.error("Failed to traceroute", e);
			throw new MyInternalException("error.internal");
		} catch (InterruptedException e) {
			// The interrupt flag is restored before the failure is reported.
			Thread.currentThread().interrupt();
			throw new MyInternalException("error.internal");
		}
	}

	private void callback(int hop, String ip, int rtt) {
		MeasureEvent event = new MeasureEvent(MeasureEventType.TRACE);
		event.setMeasureValue("HOP", hop);
		event.setMeasureValue("IP", ip);
		event.setMeasureValue("RTT", rtt);

		if (handler != null) handler.handleEvent(event);
	}

	public MeasureEventHandler getHandler() {
		return handler;
	}

	public void setHandler(MeasureEventHandler handler) {
		this.handler = handler;
	}

	public int getMaxHops() {
		return maxHops;
	}

	public void setMaxHops(int maxHops) {
		this.maxHops = maxHops;
	}

	public int getHopInterval() {
		return hopInterval;
	}

	public void setHopInterval(int hopInterval) {
		this.hopInterval = hopInterval;
	}
}
