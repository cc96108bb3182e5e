/*
 * Defines an executor bean with the default bean name websocketExecutor, which the handler's
 * qualifier selects. Its settings bind from properties under com.kt.speed.websocket.executor.
 */
package com.kt.speed.websocket;

import com.kt.speed.processor.MultipleExecutor;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@ConfigurationProperties(prefix = "com.kt.speed.websocket.executor")
public class WebsocketExecutor extends MultipleExecutor {
	public WebsocketExecutor() {
		setName("websocketExecutor");
	}
}
