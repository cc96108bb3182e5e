/*
 * Handles the WebSocket session lifecycle and turns each incoming text frame into a processor run.
 * A message is parsed as a JSON object, and its PROCESSOR entry picks a Processor from the
 * factory. The processor runs on the websocket executor wrapped in a WebsocketMessage. Replies go
 * back as JSON objects tagged with TYPE through the blocking send methods. The locale stored at
 * open time lets error replies be localized later on any thread.
 */
package com.kt.speed.websocket;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.exc.MismatchedInputException;
import com.kt.speed.error.MyInternalException;
import com.kt.speed.error.SessionException;
import com.kt.speed.processor.ExecutionService;
import com.kt.speed.processor.Processor;
import com.kt.speed.processor.ProcessorFactory;

import java.io.EOFException;
import java.io.IOException;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.RejectedExecutionException;

import javax.annotation.PostConstruct;
import javax.websocket.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.MessageSource;
import org.springframework.context.annotation.Scope;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Component;

@Component
@Scope(value = "singleton")
public class WebsocketHandler {
	private final Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * Shared by all sessions and threads; ObjectMapper is safe for concurrent reads and writes
	 * once configured.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper();

	@Autowired(required = true)
	private MessageSource messageSource;

	@Autowired(required = true)
	private ProcessorFactory processorFactory;

	@Autowired
	@Qualifier("websocketExecutor")
	private ExecutionService executionService;

	public WebsocketHandler() {
	}

	public void onOpen(Session session) {
		session.getUserProperties().put("ID", session.getId());

		logger.info("Session Open : session#{}", session.getId());

		logger.debug("ProtocolVersion:{}", session.getProtocolVersion());
		logger.debug("PathParameters:{}", session.getPathParameters());
		logger.debug("SecureMode:{}", session.isSecure());
		logger.debug("RequestParameters:{}", session.getRequestParameterMap());

		logger.debug("MaxIdleTimeout:{}", session.getMaxIdleTimeout());
		logger.debug("MaxTextMessageBufferSize:{}", session.getMaxTextMessageBufferSize());

		// The locale comes from the thread handling the open event. It is stored in the session so
		// sendError can use it later from executor threads.
		Locale locale = LocaleContextHolder.getLocale();
		logger.info("Locale of session#{}={}", session.getId(), locale);

		session.getUserProperties().put("LOCALE", locale);
	}

	@PostConstruct
	public void init() {
		logger.debug("processorFactory={}", processorFactory);
		logger.debug("executionService={}", executionService);
	}

	public void onClose(Session session) {
		logger.info("Session Close : session#{}", session.getId());
	}

	public void onMessage(Session session, String message) {
		// At debug level the full body is logged; otherwise only its length, for example "message
		// ... : 17b".
		if (logger.isDebugEnabled()) {
			logger.debug("message received from session#{} : {}", session.getId(), message);
		} else {
			logger.info("message received from session#{} : {}b", session.getId(), message.length());
		}

		Map<String, Object> request = null;

		try {
			// Input such as [1] or 5 fails inside Jackson. The literal null parses to null, so it
			// is turned into the same exception type to share the catch below.
			request = MAPPER.readValue(message, Map.class);
			if (request == null) {
				throw MismatchedInputException.from(null, Map.class, "null is not a JSON object");
			}
		} catch (JsonProcessingException e) {
			logger.error("Invalid Request : {}", message);
			logger.error("Invalid Request : {}", e.getMessage());
			// Malformed JSON ends the connection with no error reply, and a failure while closing
			// is ignored.
			try {
				session.close();
			} catch (IOException ee) {
			}
			return;
		}

		// Any JSON value is accepted and stringified, so a numeric 7 looks up processor "7"; an
		// absent key gives null.
		String processorName = Objects.toString(request.get("PROCESSOR"), null);

		logger.debug("ProcessorName = {}", processorName);

		Processor processor = null;
		if (processorName != null) {
			processor = processorFactory.getProcessor(processorName);
		}

		// A missing key and an unknown name both reply with error.notFound and leave the session
		// open.
		if (processorName == null || processor == null) {
			logger.error("Processor not found. processor name=[{}]", processorName);

			sendError(session, "error.notFound", request);
			return;
		}

		WebsocketMessage sessionMessage = new WebsocketMessage(session, request);

		try {
			executionService.executeProcessor(processor, sessionMessage);
		} catch (RejectedExecutionException e) {
			logger.error("Request is rejected. busy");
			sendError(session, "error.busy", request);
		}
	}

	public void onError(Session session, Throwable throwable) {
		// An EOFException is treated as the peer dropping the connection and logged at info
		// without a stack trace.
		if (throwable instanceof EOFException) {
			logger.info("Abnormal Connection Reset by Peer : session#{}", session.getId());
		} else {
			logger.error("Error in session : session#{}", session.getId(), throwable);
		}
	}
	
	/**
	 * Blocking send; a closed session or I/O failure surfaces as SessionException. Sends on one
	 * session are serialized, as processors of that session run on several threads.
	 */
	public void send(Session session, String message) {
		if (!session.isOpen()) {
			logger.error("Failed to send message to session#{}. session is closed.", session.getId());
			throw new SessionException("session is closed");
		}

		try {
			synchronized (session) {
				session.getBasicRemote().sendText(message);
			}
			logger.info("Send message to session#{} : {}", session.getId(), message);
		} catch (IOException e) {
			logger.error("Failed to send message to session#{} : {}", session.getId(), e.getMessage());
			throw new SessionException("session io error", e);
		}
	}

	public void send(Session session, String type, Map<String, Object> data) {
		// Mutates the caller's map and overwrites any existing TYPE. A request map passed back
		// therefore echoes its own fields along with TYPE.
		data.put("TYPE", type);

		try {
			String json = MAPPER.writeValueAsString(data);
			send(session, json);
		} catch (JsonProcessingException e) {
			logger.error("Failed to send message to session{}. json error.", session.getId());
			// A serialization failure is not a session problem, so it surfaces as
			// MyInternalException rather than SessionException.
			throw new MyInternalException("callback error", e);
		}
	}

	public void sendResponse(Session session, Map<String, Object> data) {
		send(session, "RESPONSE", data);
	}

	public void sendError(Session session, String errorKey, Map<String, Object> data) {
		Locale locale = (Locale) session.getUserProperties().get("LOCALE");

		// With a null default, an unresolved key yields null here instead of an exception, which
		// the check below relies on.
		String code = messageSource.getMessage(errorKey + ".code", null, null, locale);
		String msg = messageSource.getMessage(errorKey + ".msg", null, null, locale);

		// Only a missing code triggers the error.internal fallback.
		if (code == null) {
			code = messageSource.getMessage("error.internal.code", null, null, locale);
			msg = messageSource.getMessage("error.internal.msg", null, null, locale);
		}
		
		// A msg of "Busy" with code "E2" becomes "Busy[E2]". If even the internal code is
		// unresolved, the text is INTERNAL_ERROR.
		String message = (code == null) ? "INTERNAL_ERROR" : String.format("%s[%s]", msg, code);

		data.put("MESSAGE", message);

		try {
			// A closed session or I/O failure is dropped silently, so reporting an error never
			// throws SessionException to the caller.
			send(session, "ERROR", data);
		} catch (SessionException e) {
		}
	}
}
