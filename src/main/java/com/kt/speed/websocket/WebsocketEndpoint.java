/*
 * Receives WebSocket lifecycle events on the /websocket path and forwards each one unchanged to
 * the WebsocketHandler bean. The handler is fetched from the Spring application context on first
 * use and cached in a field, so the endpoint holds no logic of its own.
 */
package com.kt.speed.websocket;

import com.kt.speed.util.ApplicationContextProvider;

import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.CrossOrigin;

@ServerEndpoint("/websocket")
@Component
@CrossOrigin
public class WebsocketEndpoint {
	private WebsocketHandler handler;

	@OnOpen
	public void onOpen(Session session) {
		getHandler().onOpen(session);
	}

	@OnClose
	public void onClose(Session session) {
		getHandler().onClose(session);
	}

	@OnMessage
	public void onMessage(Session session, String message) {
		getHandler().onMessage(session, message);
	}

	@OnError
	public void onError(Session session, Throwable throwable) {
		getHandler().onError(session, throwable);
	}
	
	private WebsocketHandler getHandler() {
		if (handler == null) {
			// Lazy lookup. The first event on this instance fetches the bean, and later events
			// reuse the cached reference. Concurrent first calls may each look it up, but they get
			// the same singleton.
			handler = ApplicationContextProvider.getContext().getBean(WebsocketHandler.class);
		}
		return handler;
	}
}
