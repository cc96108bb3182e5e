/*
 * Runs the application with one worker thread and a queue size of 0. A request that arrives while
 * that worker is busy is answered with an error instead of waiting.
 */
package com.kt.speed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.web.server.LocalServerPort;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
		"com.kt.speed.websocket.executor.pool-size=1", "com.kt.speed.websocket.executor.queue-size=0" })
class WebsocketBusyTest {
	@LocalServerPort
	private int port;

	@Test
	void requestWhileTheOnlyWorkerRunsGetsBusy() throws Exception {
		WebsocketTestClient client = WebsocketTestClient.connect(port);
		// The 2000 ms delay keeps the only worker busy while the second request arrives.
		client.send(Map.of("PROCESSOR", "DELAYED-RETURN", "DELAY", 2000, "ID", "long"));
		client.send(Map.of("PROCESSOR", "DELAYED-RETURN", "DELAY", 0, "ID", "second"));

		Map<String, Object> messages = new HashMap<>();
		// Three replies are expected: the long request's callback and response, plus the refusal.
		// Keying by ID and TYPE makes the check independent of arrival order.
		for (int i = 0; i < 3; i++) {
			Map<String, Object> reply = client.next(5);
			messages.put(reply.get("ID") + " " + reply.get("TYPE"), reply.get("MESSAGE"));
		}
		assertEquals(Set.of("long CALLBACK", "second ERROR", "long RESPONSE"), messages.keySet());
		assertEquals("Server busy[E503]", messages.get("second ERROR"));
		client.close();
	}
}
