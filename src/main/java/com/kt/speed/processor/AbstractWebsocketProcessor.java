/*
 * Base for processors that receive WebsocketMessage objects. process(Object) checks that the
 * message wraps a Map, then passes its session and payload to the subclass's process(Session,
 * Map), which replies through the injected WebsocketHandler. A SessionException is only logged. A
 * MyInternalException or an unchecked failure also sends an error reply to the same session. The
 * elapsed time is logged once the call returns or one of those failures has been handled.
 */
package com.kt.speed.processor;

import com.kt.speed.error.MyInternalException;
import com.kt.speed.error.SessionException;
import com.kt.speed.websocket.WebsocketHandler;
import com.kt.speed.websocket.WebsocketMessage;

import java.util.Map;

import javax.websocket.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;

public abstract class AbstractWebsocketProcessor implements Processor {
	protected final Logger logger = LoggerFactory.getLogger(getClass());
	
	@Autowired protected MessageSource messageSource;
	@Autowired protected WebsocketHandler websocket;
	
	public abstract void process(Session session, Map<String, Object> request); 

	@Override
	public void process(Object msg) {
		if (!(msg instanceof WebsocketMessage)) {
			logger.error("invalid message : {}", msg.getClass().getSimpleName());
			return;
		}
		WebsocketMessage message = (WebsocketMessage) msg;
		// Only the payload's type is checked here; which keys it holds is left to the subclass.
		if (!(message.getMessage() instanceof Map<?,?>)) {
			logger.error("invalid data type : {}", message.getMessage().getClass().getSimpleName());
			return;
		}
		
		long nanoStart = System.nanoTime();
		
		try {
			process(message.getSession(), message.getMessage());
			
		} catch (SessionException e) {
			logger.error("Processing has terminated because the session state has changed : {}", e.getMessage());
			
		} catch (MyInternalException e) {
			logger.error("An error occurred and processing was terminated : {}", e.getMessage(), e);
			websocket.sendError(message.getSession(), e.getMessage(), message.getMessage());
			
		} catch (RuntimeException | LinkageError e) {
			logger.error("Uncatched Exception in Processor '{}'", this.getClass().getSimpleName(), e);
			websocket.sendError(message.getSession(), "error.internal", message.getMessage());
		}
		
		// Nanoseconds divided by 1e6 give milliseconds, so 2,500,000 ns is logged as 2.5 ms.
		logger.info("finish {}. elapsed time={} ms", getClass().getSimpleName(), (float) (System.nanoTime() - nanoStart) / 1e6f);
	}
}
