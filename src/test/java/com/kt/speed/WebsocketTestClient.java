/*
 * Connects a programmatic endpoint to /websocket and parses each text reply into a map on a
 * blocking queue. The test thread drains that queue with time limits. send and close use the
 * session stored by onOpen. onClose releases a latch that awaitClose waits on.
 */
package com.kt.speed;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.websocket.ClientEndpointConfig;
import javax.websocket.CloseReason;
import javax.websocket.ContainerProvider;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.MessageHandler;
import javax.websocket.Session;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * WebSocket client of the tests: sends requests to /websocket and queues the JSON replies.
 */
public class WebsocketTestClient extends Endpoint implements MessageHandler.Whole<String> {
	private static final ObjectMapper MAPPER = new ObjectMapper();

	/**
	 * Unbounded and thread-safe: the container's thread adds replies, and the test thread polls
	 * them.
	 */
	private final BlockingQueue<Map<String, Object>> replies = new LinkedBlockingQueue<>();
	/**
	 * Count of 1, so the first close releases every later awaitClose immediately.
	 */
	private final CountDownLatch closed = new CountDownLatch(1);
	private Session session;

	public static WebsocketTestClient connect(int port) throws Exception {
		WebsocketTestClient client = new WebsocketTestClient();
		ContainerProvider.getWebSocketContainer().connectToServer(client,
				ClientEndpointConfig.Builder.create().build(), URI.create("ws://localhost:" + port + "/websocket"));
		return client;
	}

	@Override
	public void onOpen(Session session, EndpointConfig config) {
		this.session = session;
		session.addMessageHandler(this);
	}

	@Override
	public void onMessage(String text) {
		try {
			// A reply that is not a JSON object fails here and is never queued, so the matching
			// next call times out instead.
			replies.add(MAPPER.readValue(text, Map.class));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public void onClose(Session session, CloseReason reason) {
		closed.countDown();
	}

	public void send(String text) throws IOException {
		session.getBasicRemote().sendText(text);
	}

	public void send(Map<String, Object> request) throws IOException {
		send(MAPPER.writeValueAsString(request));
	}

	public Map<String, Object> next(long seconds) throws InterruptedException {
		Map<String, Object> reply = replies.poll(seconds, TimeUnit.SECONDS);
		// A poll that runs out of time returns null, which fails the test with the waiting time in
		// the message.
		assertNotNull(reply, "no reply in " + seconds + " s");
		return reply;
	}

	/** The replies up to and including the next RESPONSE or ERROR. */
	public List<Map<String, Object>> untilResponse(long seconds) throws InterruptedException {
		List<Map<String, Object>> list = new ArrayList<>();
		Object type;
		// Reads at least one reply, and each next gets the full timeout. For example,
		// untilResponse(10) after two callbacks can wait up to 30 s in total.
		do {
			list.add(next(seconds));
			type = list.get(list.size() - 1).get("TYPE");
		} while (!"RESPONSE".equals(type) && !"ERROR".equals(type));
		return list;
	}

	public boolean awaitClose(long seconds) throws InterruptedException {
		// Returns false if no close arrives within the time limit.
		return closed.await(seconds, TimeUnit.SECONDS);
	}

	public void close() throws IOException {
		session.close();
	}
}
