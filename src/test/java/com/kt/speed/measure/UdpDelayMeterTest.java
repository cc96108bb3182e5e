package com.kt.speed.measure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.junit.jupiter.api.Test;

class UdpDelayMeterTest {
	@Test
	void lostProbeIsCountedButLeftOutOfTheSpread() throws Exception {
		try (DatagramSocket peer = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			Thread echo = new Thread(() -> echoAllButProbe0(peer));
			echo.setDaemon(true);
			echo.start();

			UdpDelayMeter meter = new UdpDelayMeter();
			meter.setTestCount(3);
			UdpDelayResult result = meter.measure("127.0.0.1", peer.getLocalPort());

			assertEquals(3, result.getSentCount());
			assertEquals(2, result.getReceivedCount());
			// Both answered probes take about 20 ms, so their spread is well under 5 ms.
			assertTrue(result.getRttStd() < 5, result.toString());
		}
	}

	/** Echoes each probe after 20 ms, except probe 0, which goes unanswered. */
	private static void echoAllButProbe0(DatagramSocket peer) {
		byte[] buffer = new byte[64];
		try {
			while (true) {
				DatagramPacket probe = new DatagramPacket(buffer, buffer.length);
				peer.receive(probe);
				if (UdpDelayMeter.getIntFromBytes(buffer) == 0) continue;
				Thread.sleep(20);
				peer.send(probe);
			}
		} catch (IOException | InterruptedException e) {
			// the socket is closed at the end of the test
		}
	}
}
