package com.kt.speed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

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
		client.send(Map.of("PROCESSOR", "DELAYED-RETURN", "DELAY", 2000, "ID", "long"));
		assertEquals("CALLBACK", client.next(5).get("TYPE"));

		client.send(Map.of("PROCESSOR", "DELAYED-RETURN", "DELAY", 0, "ID", "second"));
		Map<String, Object> error = client.next(5);
		assertEquals("ERROR", error.get("TYPE"));
		assertEquals("second", error.get("ID"));
		assertEquals("Server busy[E503]", error.get("MESSAGE"));

		Map<String, Object> response = client.next(5);
		assertEquals("RESPONSE", response.get("TYPE"));
		assertEquals("long", response.get("ID"));
		client.close();
	}
}
