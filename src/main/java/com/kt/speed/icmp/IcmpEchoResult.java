/*
 * Mutable bean that carries the outcome of one ICMP echo. The six-argument constructor fills
 * everything except type and code, which only their setters change.
 */
package com.kt.speed.icmp;

/**
 * Result of one ICMP echo. status follows IcmpConstants.STATUS_*, type and code are the ICMP
 * header values of the reply; both stay 0 unless set.
 */
public class IcmpEchoResult {
	private String address;
	private String message;
	private int status;
	private int dataSize;
	private int rtt;
	private int ttl;
	private int type;
	private int code;

	/**
	 * Leaves the strings null and every number 0 until the setters fill them.
	 */
	public IcmpEchoResult() {
	}

	public IcmpEchoResult(String address, String message, int status, int dataSize, int rtt, int ttl) {
		this.address = address;
		this.message = message;
		this.status = status;
		this.dataSize = dataSize;
		this.rtt = rtt;
		this.ttl = ttl;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public int getStatus() {
		return status;
	}

	public void setDataSize(int dataSize) {
		this.dataSize = dataSize;
	}

	public int getRtt() {
		return rtt;
	}

	public void setRtt(int rtt) {
		this.rtt = rtt;
	}

	public void setTtl(int ttl) {
		this.ttl = ttl;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setCode(int code) {
		this.code = code;
	}

	@Override
	public String toString() {
		// dataSize, ttl and code have setters but no getters, so this string is the only place in
		// the class that reads them back.
		return String.format("IcmpEchoResult[address=%s,message=%s,status=%s,dataSize=%s,rtt=%s,ttl=%s,type=%s,code=%s]",
				address, message, status, dataSize, rtt, ttl, type, code);
	}
}
