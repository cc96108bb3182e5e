/*
 * Builds an echo request and places its bytes behind a hand-made IPv4 header, the way a received
 * datagram looks. It then parses the result back through IPPacket and IcmpEchoPacket and checks
 * every field.
 */
package com.kt.speed.icmp.mac;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.InetAddress;
import java.nio.ByteBuffer;

import org.junit.jupiter.api.Test;

class IcmpEchoPacketTest {
	@Test
	void echoRequestReadsBackBehindAnIpv4Header() {
		IcmpEchoPacket request = new IcmpEchoPacket(32);
		request.setType(IcmpPacket.TYPE_ECHO_REQUEST);
		request.setIdentifier(0xBEEF);
		request.setSequenceNumber(7);
		request.getContentBuffer().putLong(123456789L);
		request.getContentBuffer().putLong(42L);
		ByteBuffer sent = request.toDatagramPacket(InetAddress.getLoopbackAddress()).getContent();
		// 8 header bytes plus 32 data bytes give 40.
		assertEquals(40, request.getPacketLength());
		assertEquals(40, sent.remaining());

		// 0x45 has a low nibble of 5, and 5 words times 4 bytes give 20 header bytes. getPayload
		// therefore starts at index 20 of this 60-byte buffer.
		ByteBuffer datagram = ByteBuffer.allocate(20 + sent.remaining());
		datagram.put(0, (byte) 0x45);	// IPv4, header of 5 words
		datagram.put(8, (byte) 64);		// TTL
		datagram.put(9, (byte) 1);		// ICMP
		datagram.position(20);
		datagram.put(sent);
		// Sets the limit to 60 and the position to 0. IPPacket reads at absolute indices, and its
		// payload slice runs to this limit.
		datagram.flip();

		IPPacket ip = new IPPacket(datagram);
		assertEquals(1, ip.getProtocol());
		assertEquals(64, ip.getTimeToLive());
		IcmpEchoPacket reply = new IcmpEchoPacket(new IcmpPacket(ip.getPayload()));
		assertEquals(IcmpPacket.TYPE_ECHO_REQUEST, reply.getType());
		assertEquals(0xBEEF, reply.getIdentifier());
		assertEquals(7, reply.getSequenceNumber());
		// The checksum stored in the request must equal the one recomputed over the received
		// bytes.
		assertEquals(reply.computeChecksum(), reply.getChecksum());
		assertEquals(123456789L, reply.getContentBuffer().getLong());
		assertEquals(42L, reply.getContentBuffer().getLong());
	}
}
