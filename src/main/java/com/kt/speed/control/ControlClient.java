/*
 * Line-based TCP client for a control server. `connect` opens the socket and wraps its streams.
 * `send` writes one command line and parses the reply. It skips blank and "CONNECT OK!" banner
 * lines, and the next line must start with OK or NOK. It then joins the following trimmed,
 * non-empty lines until a line of ";". `close` releases the reader, output stream and socket, and
 * a failed `connect` calls it. `send` and `getLocalAddress` need a successful `connect` first.
 */
package com.kt.speed.control;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <pre>
 * Speed >> Control 통신 클래스
 * </pre>
 */
public class ControlClient {
	private final Logger logger = LoggerFactory.getLogger(getClass());
	
	/**
	 * Port used when the one-argument constructor is called.
	 */
	private static final int DEFAULT_PORT = 10011;
	
	private String ip = "";
	private int port = DEFAULT_PORT;
	
	private Socket socket = null;
	private OutputStream out = null;
	private BufferedReader reader = null;
	
	public ControlClient(String ip) {
		this(ip, DEFAULT_PORT);
	}
	
	public ControlClient(String ip, int port) {
		this.ip = ip;
		this.port = port;
	}
	
	/**
	 * `timeout` is in milliseconds and goes to `Socket.connect`, where zero means wait without
	 * limit.
	 */
	public void connect(int timeout) {
		try {
			InetSocketAddress remote = new InetSocketAddress(this.ip, this.port);
			this.socket = new Socket();
			this.socket.connect(remote, timeout);
			this.out = this.socket.getOutputStream();
			this.reader = new BufferedReader(new InputStreamReader(this.socket.getInputStream()));
			this.logger.debug("CONNECT OK");
		} catch (IOException e) {
			// Releasing the half-opened socket here leaves the fields null, so a later `send`
			// fails with NOT CONNECTED rather than touching a broken stream.
			this.close();
			throw new ControlException("CONNECTION FAIL", e);
		}
	}
	
	/**
	 * Synchronized so two callers cannot interleave their request and reply on the shared stream.
	 * Example: reply lines "OK", " foo ", "", "bar", ";" return "foo\nbar".
	 */
	public synchronized String send(String command) {
		if (this.socket == null || !this.socket.isConnected()) {
			throw new ControlException("NOT CONNECTED");
		}
		
		logger.debug("SEND : [{}]", command);
		// The trailing newline ends the command line. Bytes use the platform default charset, as
		// does the reader.
		command = command + "\n";
		
		boolean isOk = false;
		StringBuilder buf = new StringBuilder();
		
		try {
			this.out.write(command.getBytes());
			this.out.flush();
			
			String line = null;
			
			while((line = this.reader.readLine()) != null) {
				if (line.trim().isEmpty()) continue;
				if (line.startsWith("CONNECT OK!")) continue;	// welcome-banner
				break;
			}
			
			// Only the status line's prefix is read; any text after OK or NOK on that line is
			// dropped.
			if (line == null)
				throw new ControlException("RESPONSE MESSAGE FORMAT ERROR");
			else if(line.startsWith("OK")) 
				isOk = true;
			else if(line.startsWith("NOK")) 
				isOk = false;
			else
				throw new ControlException("RESPONSE MESSAGE FORMAT ERROR");
			
			// If the stream ends before ";", the lines collected so far are used as the body.
			while((line = this.reader.readLine()) != null) {
				if (";".equals(line.trim())) break;
				line = line.trim();
				if (line.isEmpty()) continue;
				if (buf.length() > 0) buf.append("\n");
				buf.append(line);
			}
			
			// On NOK the collected body becomes the exception message, e.g. "NOK:busy".
			if (!isOk) {
				throw new ControlException("NOK:" + buf.toString());
			}
			
			return buf.toString();
			
		} catch (IOException e) {
			throw new ControlException("SOCKET ERROR", e);
		} finally {
			// Runs on every exit, including exceptions, where `isOk` may still be false.
			logger.debug("{}:{}", isOk ? "OK" : "NOK", buf);
		}
	}
	
	/**
	 * Each resource closes in its own try, so a failure on one still lets the others close.
	 */
	public void close() {
		try { 
			if (this.reader != null) this.reader.close();
			this.reader = null;
		} catch (IOException e) {}
		
		try { 
			if (this.out != null) this.out.close();
			this.out = null;
		} catch (Exception e) {}
		
		try { 
			if (this.socket != null) this.socket.close();
			this.socket = null;
		} catch (IOException e) {}
	}
	
	/**
	 * Returns the local interface address of the connected socket, or null if the lookup throws a
	 * runtime exception.
	 */
	public String getLocalAddress() {
		if (this.socket == null || !this.socket.isConnected()) {
			throw new ControlException("NOT CONNECTED");
		}
		
		try {
			return this.socket.getLocalAddress().getHostAddress();
		} catch (RuntimeException e) {
			logger.debug("Failed to get local address: {}", e.getMessage());
			return null;
		}
	}
}
