/*
 * Holds the outcome of one UDP delay measurement and renders it as text or as a map keyed like the
 * per-probe events UdpDelayMeter sends.
 */
package com.kt.speed.measure;

import java.util.HashMap;
import java.util.Map;

public class UdpDelayResult {
	protected int sentCount;
	protected int receivedCount;
	protected int rtt;
	protected int rttMin;
	protected int rttMax;
	protected double rttAvg;
	protected double rttStd;

	/**
	 * Leaves every field at zero, to be filled through the setters.
	 */
	public UdpDelayResult() {
	}

	/**
	 * Takes rtt first, ahead of the counts, which differs from the field order; UdpDelayMeter
	 * passes the last probe's rtt there, -1 if it was lost.
	 */
	public UdpDelayResult(int rtt, int sentCount, int receivedCount, int rttMin, int rttMax, double rttAvg, double rttStd) {
		this.rtt = rtt;
		this.sentCount = sentCount;
		this.receivedCount = receivedCount;
		this.rttMin = rttMin;
		this.rttMax = rttMax;
		this.rttAvg = rttAvg;
		this.rttStd = rttStd;
	}

	@Override
	public String toString() {
		// Values print through %s, so doubles appear in Java's default form, such as 12.345.
		return String.format("UdpDelayResult[rtt=%s,sent=%s,recv=%s,min=%s,max=%s,avg=%s,std=%s]",
				rtt, sentCount, receivedCount, rttMin, rttMax, rttAvg, rttStd);
	}

	public Map<String, Object> toMap() {
		Map<String, Object> map = new HashMap<>();
		// TYPE marks the map as a UDP result; the other keys reuse the per-probe event names and
		// add RTT_MIN, RTT_MAX and RTT_STD.
		map.put("TYPE", "UDP");
		map.put("RTT", rtt);
		map.put("SENT_COUNT", sentCount);
		map.put("RECEIVED_COUNT", receivedCount);
		map.put("RTT_MIN", rttMin);
		map.put("RTT_MAX", rttMax);
		map.put("RTT_AVG", rttAvg);
		map.put("RTT_STD", rttStd);

		return map;
	}

	public int getSentCount() {
		return sentCount;
	}

	public void setSentCount(int sentCount) {
		this.sentCount = sentCount;
	}

	public int getReceivedCount() {
		return receivedCount;
	}

	public void setReceivedCount(int receivedCount) {
		this.receivedCount = receivedCount;
	}

	public int getRtt() {
		return rtt;
	}

	public void setRtt(int rtt) {
		this.rtt = rtt;
	}

	public int getRttMin() {
		return rttMin;
	}

	public void setRttMin(int rttMin) {
		this.rttMin = rttMin;
	}

	public int getRttMax() {
		return rttMax;
	}

	public void setRttMax(int rttMax) {
		this.rttMax = rttMax;
	}

	public double getRttAvg() {
		return rttAvg;
	}

	public void setRttAvg(double rttAvg) {
		this.rttAvg = rttAvg;
	}

	public double getRttStd() {
		return rttStd;
	}

	public void setRttStd(double rttStd) {
		this.rttStd = rttStd;
	}
}
