package com.kt.speed.websocket;

import java.util.Map;

import javax.websocket.Session;

/**
 * A parsed websocket request together with the session it came from, handed to a processor.
 */
public class WebsocketMessage {
	private final Session session;
	private final Map<String, Object> message;

	public WebsocketMessage(Session session, Map<String, Object> message) {
		this.session = session;
		this.message = message;
	}

	public Session getSession() {
		return session;
	}

	public Map<String, Object> getMessage() {
		return message;
	}
}
