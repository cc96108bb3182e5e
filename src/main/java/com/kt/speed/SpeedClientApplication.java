/*
 * Starts the Spring Boot application. The exporter bean lets the embedded container serve the
 * classes annotated as websocket server endpoints alongside the ordinary web paths.
 */
package com.kt.speed;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.web.socket.server.standard.ServerEndpointExporter;

@SpringBootApplication
public class SpeedClientApplication {
	public static void main(String[] args) {
		SpringApplication.run(SpeedClientApplication.class, args);
	}

	/**
	 * Registers the @ServerEndpoint classes, such as WebsocketEndpoint, with the embedded container.
	 */
	@Bean
	public ServerEndpointExporter serverEndpointExporter() {
		return new ServerEndpointExporter();
	}
}
