/*
 * Echoes the request twice: at once as a 'CALLBACK' message, then as the response after sleeping
 * DELAY milliseconds (default 1000).
 */
package com.kt.speed.processor.basic;

import com.kt.speed.processor.AbstractWebsocketProcessor;

import java.util.Map;

import javax.websocket.Session;

import org.springframework.stereotype.Component;

@Component("DELAYED-RETURN")
public class DelayedReturnProcessor extends AbstractWebsocketProcessor {
	@Override
	public void process(Session session, Map<String, Object> request) {
		// A DELAY value that is not an Integer throws ClassCastException, which the base class
		// turns into an 'error.internal' reply.
		Integer delay = (Integer) request.get("DELAY");
		if (delay == null) {
			delay = 1000;
		}
		websocket.send(session, "CALLBACK", request);
		
		try {
			Thread.sleep(delay);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		
		websocket.sendResponse(session, request);
	}
}
