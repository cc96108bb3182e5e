/*
 * Runs the speed-test processor jobs against a separate JVM running stubs/SpeedServer.java, with
 * time slices and test counts cut down per line tier in the Spring properties. The server is
 * launched once for the whole class and is stopped after the last test. The multi jobs go through
 * a real websocket to the app on its random port. The full speed jobs call the processor bean
 * directly, using a mocked Session and a scripted ICMP session. Each reply list is collapsed into
 * a phase sequence by phases(), and the assert helpers then check progress counts, statistics and
 * fixed fields.
 */
package com.kt.speed.processor.measure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.when;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.websocket.RemoteEndpoint;
import javax.websocket.Session;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.mockito.MockedStatic;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.web.server.LocalServerPort;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.kt.speed.WebsocketTestClient;
import com.kt.speed.icmp.IcmpEchoSession;
import com.kt.speed.measure.TraceRouteAnalyzerTest;
import com.kt.speed.processor.ProcessorFactory;
import com.kt.speed.websocket.WebsocketMessage;

/**
 * The six speed-test jobs against stubs/SpeedServer.java, which this class starts and stops.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
		"com.kt.speed.measure.1g.download-time-slice=250", "com.kt.speed.measure.1g.download-test-count=3",
		"com.kt.speed.measure.1g.upload-time-slice=250", "com.kt.speed.measure.1g.upload-test-count=3",
		"com.kt.speed.measure.1g.udp-test-count=3", "com.kt.speed.measure.1g.trace-hop-interval=10",
		"com.kt.speed.measure.100m.download-time-slice=250", "com.kt.speed.measure.100m.download-test-count=3",
		"com.kt.speed.measure.100m.upload-test-count=2", "com.kt.speed.measure.100m.udp-test-count=3",
		"com.kt.speed.measure.100m.trace-hop-interval=10",
		"com.kt.speed.measure.10g.download-time-slice=500", "com.kt.speed.measure.10g.download-test-count=4",
		"com.kt.speed.measure.10g.upload-time-slice=250", "com.kt.speed.measure.10g.upload-test-count=2",
		"com.kt.speed.measure.10g.udp-test-count=2", "com.kt.speed.measure.10g.trace-hop-interval=10" })
class SpeedTestJobsTest {
	// Parses each JSON text sent to the mocked remote back into a Map, so direct runs and
	// websocket runs are checked by the same helpers.
	private static final ObjectMapper MAPPER = new ObjectMapper();
	// Static because the @BeforeAll and @AfterAll methods that start and stop the process are
	// static; all tests share it.
	private static Process speedServer;

	// The random port assigned by RANDOM_PORT, which WebsocketTestClient.connect needs.
	@LocalServerPort
	private int port;

	@Autowired
	private ProcessorFactory processorFactory;

	@BeforeAll
	static void startSpeedServer() throws Exception {
		// Uses the java binary of the JVM running the tests to launch the single source file
		// directly.
		String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
		// Merges stderr into stdout, so if the server fails at startup, its error text is the line
		// read below and shows up in the failed assertion.
		speedServer = new ProcessBuilder(java, "stubs/SpeedServer.java").redirectErrorStream(true).start();
		// Blocks until the server prints its ready line, which main prints only after binding
		// every socket, so no test connects before the ports are open.
		String line = new BufferedReader(new InputStreamReader(speedServer.getInputStream())).readLine();
		assertEquals("SpeedServer listening on 127.0.0.1", line);
	}

	@AfterAll
	static void stopSpeedServer() throws Exception {
		speedServer.destroy();
		// Waits until the process has exited, so its listening ports are released before the run
		// ends.
		speedServer.waitFor();
	}

	@Test
	void multiDown() throws Exception {
		List<Map<String, Object>> replies = overWebsocket(request("TEST-MULTI-DOWN"), 1);

		assertEquals(List.of("DOWN_START", "DOWN", "DOWN_END", "RESPONSE"), phases(replies));
		assertProgress(replies, "DOWN", 3);
		assertResult(last(replies), "DOWN");
	}

	@Test
	void multiUp() throws Exception {
		List<Map<String, Object>> replies = overWebsocket(request("TEST-MULTI-UP"), 1);

		assertEquals(List.of("UP_START", "UP", "UP_END", "RESPONSE"), phases(replies));
		assertProgress(replies, "UP", 3);
		assertResult(last(replies), "UP");
	}

	@Test
	void multiAllTwice() throws Exception {
		Map<String, Object> request = request("TEST-MULTI-ALL");
		// COUNT=2 repeats the whole download-then-upload cycle, so two RESPONSE messages are
		// awaited, the phase list is the single run twice and each progress count doubles from 3
		// to 6.
		request.put("COUNT", 2);
		List<Map<String, Object>> replies = overWebsocket(request, 2);

		List<String> once = List.of("DOWN_START", "DOWN", "DOWN_END", "UP_START", "UP", "UP_END", "RESPONSE");
		List<String> twice = new ArrayList<>(once);
		twice.addAll(once);
		assertEquals(twice, phases(replies));
		assertProgress(replies, "DOWN", 6);
		assertProgress(replies, "UP", 6);
		// Every RESPONSE must carry both the DOWN_ and UP_ statistics.
		for (Map<String, Object> response : replies) {
			if ("RESPONSE".equals(response.get("TYPE"))) {
				assertResult(response, "DOWN");
				assertResult(response, "UP");
			}
		}
	}

	@Test
	void speed100M() throws Exception {
		// The full speed jobs include a traceroute, so they run with the scripted ICMP session
		// instead of over the websocket.
		List<Map<String, Object>> sent = runWithScriptedTrace("TEST-SPEED-100M");

		assertEquals(SPEED_PHASES, phases(sent));
		// UDP_COUNT 3 matches the 100m udp-test-count.
		assertSpeedResponse(last(sent), 3);
	}

	@Test
	void speed1G() throws Exception {
		List<Map<String, Object>> sent = runWithScriptedTrace("TEST-SPEED-1G");

		assertEquals(SPEED_PHASES, phases(sent));
		assertSpeedResponse(last(sent), 3);
		assertEquals(0, last(sent).get("TEST_TIME"));
	}

	@Test
	void speed10GTakesTheTenGigabitSettings() throws Exception {
		List<Map<String, Object>> sent = runWithScriptedTrace("TEST-SPEED-10G");

		assertEquals(SPEED_PHASES, phases(sent));
		// The 10g udp-test-count is 2, while the 1g and 100m tiers both use 3, so a UDP_COUNT of 2
		// shows that the 10G settings were picked.
		assertSpeedResponse(last(sent), 2);
		assertEquals(2, last(sent).get("TEST_TIME"));
	}

	@Test
	void multiUpAndDownReportAnUnexpectedReplyAsNetworkError() throws Exception {
		// Port 0 lets the OS choose a free loopback port; the request keys below point the job's
		// port there instead of at SpeedServer.
		try (ServerSocket busy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
			// A daemon thread, so it cannot keep the JVM alive; closing busy at the end of the try
			// makes accept throw and answerBusy return.
			Thread answer = new Thread(() -> answerBusy(busy));
			answer.setDaemon(true);
			answer.start();

			// Each pair is a processor name and the request key that overrides that job's port.
			for (String[] job : new String[][] { { "TEST-MULTI-UP", "PORT_UP" }, { "TEST-MULTI-DOWN", "PORT_DOWN" } }) {
				Map<String, Object> request = request(job[0]);
				request.put(job[1], busy.getLocalPort());
				Map<String, Object> error = last(overWebsocket(request, 1));

				assertEquals("ERROR", error.get("TYPE"));
				// job[0] is the assertion message, so a failure names the job that failed.
				assertEquals("Network measurement failed[E502]", error.get("MESSAGE"), job[0]);
			}
		}
	}

	/** Answers each connection with BUSY; where the client waits for READY;. */
	private static void answerBusy(ServerSocket server) {
		// Closing the socket after each write ends that connection; only an accept failure, as
		// when the server socket closes, leaves the loop.
		while (true) {
			try (Socket socket = server.accept()) {
				socket.getOutputStream().write("BUSY;".getBytes());
			} catch (IOException e) {
				return;
			}
		}
	}

	// The expected collapsed order for the full speed jobs: download, upload, UDP, trace, then one
	// RESPONSE.
	private static final List<String> SPEED_PHASES = List.of("DOWN_START", "DOWN", "DOWN_END", "UP_START", "UP",
			"UP_END", "UDP_START", "UDP", "UDP_END", "TRACE_START", "TRACE", "TRACE_END", "RESPONSE");

	private static Map<String, Object> request(String processor) {
		Map<String, Object> request = new HashMap<>();
		request.put("PROCESSOR", processor);
		// Points every job at loopback, where SpeedServer binds all its ports.
		request.put("SERVER_IP_SPEED", "127.0.0.1");
		return request;
	}

	// Opens a fresh connection for each call and calls untilResponse once per expected response,
	// so responses must match how many the job sends or the wait runs out.
	private List<Map<String, Object>> overWebsocket(Map<String, Object> request, int responses) throws Exception {
		WebsocketTestClient client = WebsocketTestClient.connect(port);
		client.send(request);
		List<Map<String, Object>> replies = new ArrayList<>();
		for (int i = 0; i < responses; i++) {
			replies.addAll(client.untilResponse(30));
		}
		client.close();
		return replies;
	}

	/**
	 * Runs the bean on this thread, as the handler's executor would, with a session that collects
	 * what is sent and IcmpEchoSession.create() giving the scripted trace (no ICMP API on this OS).
	 */
	private List<Map<String, Object>> runWithScriptedTrace(String processor) throws Exception {
		// Collects every message the processor sends, in order.
		List<Map<String, Object>> sent = new ArrayList<>();
		Session session = mock(Session.class);
		RemoteEndpoint.Basic remote = mock(RemoteEndpoint.Basic.class);
		when(session.isOpen()).thenReturn(true);
		when(session.getId()).thenReturn("test");
		// A fresh mutable map, so the processor can store per-session properties.
		when(session.getUserProperties()).thenReturn(new HashMap<>());
		when(session.getBasicRemote()).thenReturn(remote);
		doAnswer(call -> sent.add(MAPPER.readValue(call.getArgument(0, String.class), Map.class)))
				.when(remote).sendText(anyString());

		IcmpEchoSession icmp = TraceRouteAnalyzerTest.scriptedSession();
		// The static mock covers only this thread and this block, which is why process must run
		// here; closing it restores the real create().
		try (MockedStatic<IcmpEchoSession> create = mockStatic(IcmpEchoSession.class)) {
			create.when(IcmpEchoSession::create).thenReturn(icmp);
			// process runs synchronously, so every sent message has been collected by the time it
			// returns.
			processorFactory.getProcessor(processor).process(new WebsocketMessage(session, request(processor)));
		}
		return sent;
	}

	/** The TYPE of each reply, repeats of one type counted once. */
	private static List<String> phases(List<Map<String, Object>> replies) {
		List<String> phases = new ArrayList<>();
		for (Map<String, Object> reply : replies) {
			String type = (String) reply.get("TYPE");
			// Only consecutive repeats collapse: DOWN_START, DOWN, DOWN, DOWN_END becomes
			// DOWN_START, DOWN, DOWN_END. A type that reappears after a different type is added
			// again, which is how multiAllTwice sees the sequence twice.
			if (phases.isEmpty() || !phases.get(phases.size() - 1).equals(type)) {
				phases.add(type);
			}
		}
		return phases;
	}

	private static Map<String, Object> last(List<Map<String, Object>> replies) {
		// An empty reply list fails the test here with IndexOutOfBoundsException.
		return replies.get(replies.size() - 1);
	}

	private static void assertProgress(List<Map<String, Object>> replies, String type, int count) {
		int found = 0;
		for (Map<String, Object> reply : replies) {
			if (type.equals(reply.get("TYPE"))) {
				found++;
				// Cast through Number because Jackson yields Integer or Long depending on the size
				// of the value.
				assertTrue(((Number) reply.get("BPS")).longValue() > 0, reply.toString());
			}
		}
		// Counts every reply of the type across the whole list, including repeated runs.
		assertEquals(count, found);
	}

	private static void assertResult(Map<String, Object> response, String prefix) {
		assertEquals("RESPONSE", response.get("TYPE"));
		for (String statistic : List.of("_MIN", "_MAX", "_AVG")) {
			assertTrue(((Number) response.get(prefix + statistic)).doubleValue() > 0, prefix + statistic);
		}
		// CPU_RATE is only checked for presence, not for its value.
		assertNotNull(response.get("CPU_RATE"));
	}

	private static void assertSpeedResponse(Map<String, Object> response, int udpCount) {
		assertResult(response, "DOWN");
		assertResult(response, "UP");
		assertEquals(udpCount, response.get("UDP_COUNT"));
		// No loss is expected because SpeedServer echoes every datagram back over loopback.
		assertEquals(0, response.get("UDP_LOSS_COUNT"));
		// The SpeedServer control commands reply with the peer and local addresses, and both are
		// loopback here.
		assertEquals("127.0.0.1", response.get("PUBLIC_IP"));
		assertEquals("127.0.0.1", response.get("SERVER_REAL_IP"));
		// Hop count and trace text come from TraceRouteAnalyzerTest.scriptedSession; a hop with no
		// address appears as *.
		assertEquals(3, response.get("HOP_COUNT"));
		assertEquals("1:192.0.2.1:3|2:*:0|3:127.0.0.1:1|", response.get("TRACEROUTE"));
		assertTrue(((Number) response.get("MEMORY_RATE")).doubleValue() > 0);
	}
}
