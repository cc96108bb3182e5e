/*
 * Boots the whole application on a random port and exercises it end to end. REST paths go through
 * TestRestTemplate, and the websocket processors go through WebsocketTestClient.
 */
package com.kt.speed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.web.server.LocalServerPort;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class WebApplicationTest {
	@LocalServerPort
	private int port;

	@Autowired
	private TestRestTemplate rest;

	@Test
	void restPathsAnswer() {
		// The same version text must appear here and as VERSION in /sysinfo.
		assertEquals("1.0.0", rest.getForObject("/version", String.class));

		Map<?, ?> sysinfo = rest.getForObject("/sysinfo", Map.class);
		assertNotNull(sysinfo.get("CPU_TYPE"));
		assertNotNull(sysinfo.get("OS"));
		assertTrue(((Number) sysinfo.get("MEMORY_SIZE")).longValue() > 0);
		assertEquals("1.0.0", sysinfo.get("VERSION"));

		// The message path answers with the key joined to its text by '='.
		assertEquals("error.busy.msg=Server busy", rest.getForObject("/message/error.busy.msg", String.class));
	}

	@Test
	void delayedReturnsSentAtOnceEachGetCallbackThenResponse() throws Exception {
		WebsocketTestClient client = WebsocketTestClient.connect(port);
		List<Object> callbackThenResponse = List.of("CALLBACK", "RESPONSE");
		// Repeating the round on one connection checks that the session stays usable after earlier
		// replies.
		for (int round = 0; round < 3; round++) {
			// All three requests are sent before any reply is read. Each request's delay is
			// shorter than the one before it, so a later request can finish before an earlier one.
			client.send(Map.of("PROCESSOR", "DELAYED-RETURN", "DELAY", 200, "ID", "a"));
			client.send(Map.of("PROCESSOR", "DELAYED-RETURN", "DELAY", 100, "ID", "b"));
			client.send(Map.of("PROCESSOR", "DELAYED-RETURN", "DELAY", 0, "ID", "c"));

			Map<Object, List<Object>> typesById = new HashMap<>();
			// Six replies are read, two per request. Grouping them by ID checks the
			// callback-then-response order within each request without depending on how the three
			// requests interleave.
			for (int i = 0; i < 6; i++) {
				Map<String, Object> reply = client.next(5);
				typesById.computeIfAbsent(reply.get("ID"), id -> new ArrayList<>()).add(reply.get("TYPE"));
			}
			assertEquals(Map.of("a", callbackThenResponse, "b", callbackThenResponse, "c", callbackThenResponse),
					typesById);
		}
		client.close();
	}

	@Test
	void unknownProcessorGetsNotFound() throws Exception {
		WebsocketTestClient client = WebsocketTestClient.connect(port);
		client.send(Map.of("PROCESSOR", "NO-SUCH-PROCESSOR"));

		Map<String, Object> error = client.next(5);
		assertEquals("ERROR", error.get("TYPE"));
		assertEquals("Processor not found[E404]", error.get("MESSAGE"));
		assertEquals("NO-SUCH-PROCESSOR", error.get("PROCESSOR"));
		client.close();
	}

	@Test
	void textThatIsNotJsonClosesTheSession() throws Exception {
		WebsocketTestClient client = WebsocketTestClient.connect(port);
		// Text that is not JSON gets no reply; the test expects the server to close the session
		// within 5 s.
		client.send("not json");

		assertTrue(client.awaitClose(5));
	}

	@Test
	void speedTestWithoutControlServerGetsNetworkError() throws Exception {
		WebsocketTestClient client = WebsocketTestClient.connect(port);
		// nothing listens at 127.0.0.2
		client.send(Map.of("PROCESSOR", "TEST-SPEED-100M", "SERVER_IP_SPEED", "127.0.0.1", "SERVER_IP_CONTROL", "127.0.0.2"));

		// untilResponse stops at the first ERROR, so a size of 1 shows that no callback was sent
		// before the failure.
		List<Map<String, Object>> replies = client.untilResponse(10);
		assertEquals(1, replies.size());
		assertEquals("ERROR", replies.get(0).get("TYPE"));
		assertEquals("Network measurement failed[E502]", replies.get(0).get("MESSAGE"));
		client.close();
	}
}
