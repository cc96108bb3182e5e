/*
 * Runs TraceRouteAnalyzer.trace against a mocked IcmpEchoSession returned by a replaced static
 * create, so no ICMP packet is sent. The test checks the hop count, the path text, the calls made
 * and the events reported.
 */
package com.kt.speed.measure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.mockito.MockedStatic;

import com.kt.speed.icmp.IcmpEchoResult;
import com.kt.speed.icmp.IcmpEchoSession;

public class TraceRouteAnalyzerTest {
	/** A router's TIME_EXCEEDED, a silent hop, then the target's echo reply. */
	public static IcmpEchoSession scriptedSession() {
		// Arguments after the message are status 0, data size 32, rtt 3 and ttl 1. Type 11 is set
		// separately because the constructor does not take it.
		IcmpEchoResult router = new IcmpEchoResult("192.0.2.1", "TIME_EXCEEDED", 0, 32, 3, 1);
		router.setType(11);
		IcmpEchoResult timeout = new IcmpEchoResult("0.0.0.0", "TIMEOUT", -1, 32, -1, 2);
		IcmpEchoResult target = new IcmpEchoResult("127.0.0.1", "SUCCESS", 0, 32, 1, 64);

		IcmpEchoSession session = mock(IcmpEchoSession.class);
		// The three results come back in this order on consecutive calls; any further call would
		// get the target again.
		when(session.sendIcmpEcho(any(byte[].class), anyInt(), anyInt(), anyInt())).thenReturn(router, timeout, target);
		return session;
	}

	@Test
	void tracesHopsUntilTheTarget() throws Exception {
		IcmpEchoSession session = scriptedSession();
		List<MeasureEvent> events = new ArrayList<>();
		TraceRouteAnalyzer analyzer = new TraceRouteAnalyzer();
		analyzer.setHopInterval(10);
		analyzer.setHandler(events::add);

		TraceRouteResult result;
		// The static mock applies only inside this block and only on this thread, so trace must
		// call create here.
		try (MockedStatic<IcmpEchoSession> icmp = mockStatic(IcmpEchoSession.class)) {
			icmp.when(IcmpEchoSession::create).thenReturn(session);
			result = analyzer.trace("127.0.0.1");
		}

		assertEquals(3, result.getHopCount());
		// The silent hop is written as "*" with rtt 0, even though its result carries rtt -1.
		assertEquals("1:192.0.2.1:3|2:*:0|3:127.0.0.1:1|", result.getPath());
		// Every one of the three calls passed 32 as the third argument.
		verify(session, times(3)).sendIcmpEcho(any(byte[].class), anyInt(), eq(32), anyInt());
		// Exactly one call passed 3 as its second argument.
		verify(session).sendIcmpEcho(any(byte[].class), eq(3), eq(32), anyInt());
		// One event per hop. Index 1 is the silent hop, and index 2 is the target at hop 3.
		assertEquals(3, events.size());
		assertEquals(MeasureEventType.TRACE, events.get(1).getType());
		assertEquals("*", events.get(1).getMeasureValues().get("IP"));
		assertEquals(3, events.get(2).getMeasureValues().get("HOP"));
	}
}
