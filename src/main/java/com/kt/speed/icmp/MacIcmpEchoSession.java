/*
 * Sends ICMP echo requests on a `MacDatagramSocket` and matches replies on a background reader
 * thread. The constructor opens the socket, takes a 16-bit identifier and starts `SocketReader`.
 * `sendIcmpEcho` clears `lastResult`, records the send time, sends, and waits on `lock` up to the
 * timeout. The reader parses each datagram, checks echo replies against the identifier and current
 * sequence number, and computes RTT from `sended`. It then hands the result over through
 * `onReply`, which notifies the waiting sender. `close` stops the reader and the socket, after
 * which sends are refused.
 */
package com.kt.speed.icmp;

import com.kt.speed.icmp.mac.IPPacket;
import com.kt.speed.icmp.mac.IcmpEchoPacket;
import com.kt.speed.icmp.mac.IcmpPacket;
import com.kt.speed.icmp.mac.MacDatagramPacket;
import com.kt.speed.icmp.mac.MacDatagramSocket;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <pre>
 * 
 * =============================================================
 * [ICMP Echo Request Class for Mac]
 * =============================================================
 *
 * </pre>
 */
public class MacIcmpEchoSession extends IcmpEchoSession {
	protected final Logger logger = LoggerFactory.getLogger(MacIcmpEchoSession.class);
	
	/**
	 * Each new session takes the next identifier, e.g. 0x3021, then 0x3022, kept to the 16-bit
	 * field.
	 */
	private static final AtomicInteger idGen = new AtomicInteger(0x3021);	// id identifier
	
	/**
	 * Shared by the sending caller and the reader thread.
	 */
	private MacDatagramSocket socket = null;	// icmp socket (native-mac)
	private Thread readThread;
	
	private int identifier = 0;	// id identifier
	/**
	 * Volatile because the reader compares replies against the value the sender last set.
	 */
	private volatile int seqNo = 0;		// id sequnce
	private volatile long sended = 0;	// send action occurred time
	private volatile boolean stopped = false;	// this session stopped
	/**
	 * Monitor for the reply handoff, kept separate from `this` so the reader can post a reply
	 * while a sender holds the session lock.
	 */
	private Object lock = new Object();
	/**
	 * Holds at most one pending reply; the sender clears it before sending and takes it after
	 * waiting.
	 */
	private final AtomicReference<IcmpEchoResult> lastResult = new AtomicReference<>(null);
	
	public MacIcmpEchoSession() {
		this.socket = MacDatagramSocket.create();
		// Masking keeps the id to 16 bits even after the counter passes 0xFFFF or goes negative,
		// e.g. 0x10000 becomes 0.
		this.identifier = idGen.getAndIncrement() & 0xFFFF;
		this.readThread = new SocketReader();
		this.readThread.start();
	}
	
	@Override
	public void close() {
		this.stopped = true;
		
		// Sets `stopped` first, so the reader's loop and error handler see shutdown even if the
		// interrupt is cleared.
		if (this.readThread != null && !this.readThread.isInterrupted()) {
			this.readThread.interrupt();
		}
		
		try {
			if (this.socket != null) this.socket.close();
		} catch (RuntimeException e) {	}
	}
	
	@Override
	public synchronized IcmpEchoResult sendIcmpEcho(byte[] ipAddress, int ttl, int sendDataSize, int timeout) {
		if (this.stopped) throw new IllegalStateException("icmp session closed");
		
		IcmpEchoPacket packet = new IcmpEchoPacket(sendDataSize);
		
		packet.setCode(0);	// Unused
		packet.setType(IcmpConstants.TYPE_ECHO_REQUEST);
		// Two timestamps form the start of the echo payload.
		packet.getContentBuffer().putLong(System.nanoTime());
		packet.getContentBuffer().putLong(System.nanoTime());
		packet.setIdentifier(this.identifier);
		packet.setSequenceNumber(this.getNextSeqNo());
		
		IcmpEchoResult result = null;
		
		synchronized(this.lock) {
			try {
				// Drops any reply posted after the previous request's wait ended, so it cannot be
				// returned for this one.
				this.lastResult.set(null);
				this.socket.setTtl(ttl);
				// Recorded before the send, as the reader computes the RTT from it on a reply.
				this.sended = System.nanoTime();
				this.socket.send(packet.toDatagramPacket(InetAddress.getByAddress(ipAddress)));
			} catch (UnknownHostException e) {
				this.logger.warn("UnknownHostException : {}", toDisplayIp(ipAddress));
				// `getByAddress` throws only for an illegal array length, so the displayed address
				// is null here.
				return new IcmpEchoResult(toDisplayIp(ipAddress), "UNKNOWN_HOST", -1, sendDataSize, -1, ttl);
			}
			
			try {
				// Returns on notify, on timeout, or spuriously. A timeout of 0 waits until
				// notified.
				this.lock.wait(timeout);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			
			// check result
			result = this.lastResult.getAndSet(null);
		}
		
		if (result == null) {
			result = new IcmpEchoResult("0.0.0.0", "TIMEOUT", -1, sendDataSize, -1, ttl);
		}
		
		return result;
	}
	
	private String toDisplayIp(byte[] ip) {
		if (ip == null || ip.length != 4) return null;
		
		// Masking turns signed bytes into 0–255, e.g. byte -64 prints as 192.
		return String.format("%s.%s.%s.%s", 0xFF&ip[0], 0xFF&ip[1], 0xFF&ip[2], 0xFF&ip[3]);
	}
	
	public static MacIcmpEchoSession createSession() {
		return new MacIcmpEchoSession();
	}
	
	/**
	 * Only called under the session lock. It runs 1 to 65535 and wraps back to 1, so 0 is never
	 * sent.
	 */
	private int getNextSeqNo() {
		this.seqNo ++;
		
		if (this.seqNo > 0xFFFF) // maximum 65535
			this.seqNo = 1;
		
		return this.seqNo;
	}
	
	/**
	 * If no sender is waiting, the result stays stored until the next send clears it.
	 */
	private void onReply(IcmpEchoResult result) {
		synchronized(this.lock) {
			this.lastResult.set(result);
			this.lock.notify();
		}
	}
	
	class SocketReader extends Thread {
		/**
		 * Single 65535-byte buffer reused for every receive.
		 */
		MacDatagramPacket datagram = new MacDatagramPacket(0xFFFF);
		
		@Override
		public void run()  {
			// Counts consecutive failures for the backoff: sleeps of 100, 200, 300 ms and so on; a
			// successful receive resets it.
			int errorCount = 0;
			
			// Thread.interrupted() tests and clears this thread's flag.
			while (!Thread.interrupted() && !MacIcmpEchoSession.this.stopped) {
				try {
					IcmpEchoResult result = this.receive();
					
					// ignored packets must not wake up the waiting sender
					if (result != null) MacIcmpEchoSession.this.onReply(result);
					
					errorCount = 0;
				} catch (RuntimeException e) {
					// Exceptions after shutdown are not logged or retried; the loop condition then
					// ends the thread.
					if (!Thread.interrupted() && !MacIcmpEchoSession.this.stopped) {
						logger.error("exception in socket reader", e);
						
						errorCount ++;
						try { Thread.sleep(100L * errorCount); } catch (InterruptedException ex) { Thread.currentThread().interrupt(); }
					}
				}
			}
			
			logger.debug("finish socket reader...");
		}
		
		public IcmpEchoResult receive() {
			MacIcmpEchoSession.this.socket.receive(datagram);
			long received = System.nanoTime();
			
			IPPacket ipPacket = new IPPacket(datagram.getContent());
			// Non-ICMP datagrams return null and never wake the sender.
			if (ipPacket.getProtocol() != MacDatagramSocket.IPPROTO_ICMP) {
				logger.debug("no icmp message::{}", ipPacket);
				return null;
			}
			
			IcmpEchoResult result = new IcmpEchoResult();
			result.setTtl(ipPacket.getTimeToLive());
			result.setAddress(toDisplayIp(datagram.getAddress().getAddress()));
			
			IcmpPacket icmpPacket = new IcmpPacket(ipPacket.getPayload());
			result.setType(icmpPacket.getType());
			result.setCode(icmpPacket.getCode());
			result.setMessage(getTypeMessage(icmpPacket.getType()));
			
			IcmpEchoPacket echoReply = null;
			
			// Only echo replies are matched by id and sequence. Other types, such as time
			// exceeded, are passed to whichever request is waiting.
			if (icmpPacket.getType() == IcmpConstants.TYPE_SUCCESS) {
				echoReply = new IcmpEchoPacket(icmpPacket);
				result.setDataSize(echoReply.getPacketLength());
				
				// check identifier
				if (echoReply.getIdentifier() != identifier || echoReply.getSequenceNumber() != seqNo) {
					logger.debug("id&seq mismatch:wait(id={},seq={}), receive(id={},req={})",
							identifier, seqNo, echoReply.getIdentifier(), echoReply.getSequenceNumber());
					return null;
				}
			}
			
			// Integer division truncates to whole milliseconds, e.g. 12,345,678 ns becomes 12 ms.
			long rtt = (received - sended)/1000000;
			result.setRtt((int) rtt);
			
			return result;
		}
	}
	
	/**
	 * Maps an ICMP type to a label for results. Type 0 reads SUCCESS, and any unlisted type gives
	 * UNKNOWN_TYPE.
	 */
	public static String getTypeMessage(int type) {
		switch (type) {
			case IcmpConstants.TYPE_SUCCESS:					return "SUCCESS";
			case IcmpConstants.TYPE_ECHO_REQUEST:				return "ECHO_REQUEST";
			case IcmpConstants.TYPE_DESTINATION_UNREACHABLE:    return "DESTINATION_UNRECHABLE";
			case IcmpConstants.TYPE_SOURCE_QUENCH:              return "SOURCE_QUENCH";
			case IcmpConstants.TYPE_REDIRECT_MESSAGE:           return "REDIRECT_MESSAGE";
			case IcmpConstants.TYPE_ROUTER_ADVERTISEMENT:       return "ROUTER_ADVERTISEMENT";
			case IcmpConstants.TYPE_ROUTER_SOLICITATION:        return "ROUTER_SOLICITATION";
			case IcmpConstants.TYPE_TIME_EXCEEDED:              return "TIME_EXCEEDED";
			case IcmpConstants.TYPE_PARAMETER_PROBLEM:          return "PARAMETER_PROBLEM";
			case IcmpConstants.TYPE_TIMESTAMP:                  return "TIMESTAMP";
			case IcmpConstants.TYPE_TIMESTAMP_REPLY:            return "TIMESTAMP_REPLY";
			case IcmpConstants.TYPE_INFORMATION_REQUEST:        return "INFORMATION_REQUEST";
			case IcmpConstants.TYPE_INFORMATION_REPLY:          return "INFORMATION_REPLY";
			case IcmpConstants.TYPE_ADDRESS_MASK_REQUEST:       return "ADDRESS_MASK_REQUEST";
			case IcmpConstants.TYPE_ADDRESS_MASK_REPLY:         return "ADDRESS_MASK_REPLY";
			case IcmpConstants.TYPE_TRACEROUTE:                 return "TRACEROUTE";
			default:                                            return "UNKNOWN_TYPE";
		}
	}
}
