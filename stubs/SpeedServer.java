/*
 * Stand-in for the speed server that the speed tests talk to; the real server is not available
 * here. It is a small replacement written from what ControlClient, the four meters and
 * UdpDelayMeter send and expect, listening on 127.0.0.1 at the processors' default ports and
 * moving, counting and timing real bytes:
 *   10011, 10015   control (RTRV-MY-IP, RTRV-REAL-IP)
 *   10012, 10013   single download and upload
 *   10014          UDP echo
 *   10021, 10031   multi download and upload, with children 10022-10025 and 10032-10035
 * Start with: java stubs/SpeedServer.java
 */

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class SpeedServer {
	static final InetAddress HOST = InetAddress.getLoopbackAddress();
	static final int BUFFER = 1024 * 1024;
	static final int CHUNK = 8 * 1024;
	static final int OVERHEAD = 40;
	static final String DOWN_PORTS = "10022,10023,10024,10025";
	static final String UP_PORTS = "10032,10033,10034,10035";

	/** Bytes the children of each multi session received, by session id. */
	static final Map<String, AtomicLong> SESSIONS = new ConcurrentHashMap<>();
	static final AtomicInteger NEXT_ID = new AtomicInteger();

	interface Handler {
		void handle(Socket socket) throws Exception;
	}

	public static void main(String[] args) throws IOException {
		DatagramSocket udp = new DatagramSocket(new InetSocketAddress(HOST, 10014));
		new Thread(() -> echo(udp)).start();
		serve(10011, SpeedServer::control);
		serve(10015, SpeedServer::control);
		serve(10012, SpeedServer::download);
		serve(10013, SpeedServer::upload);
		serve(10021, SpeedServer::multiDownload);
		serve(10031, SpeedServer::multiUpload);
		for (String port : DOWN_PORTS.split(",")) {
			serve(Integer.parseInt(port), socket -> child(socket, true));
		}
		for (String port : UP_PORTS.split(",")) {
			serve(Integer.parseInt(port), socket -> child(socket, false));
		}
		System.out.println("SpeedServer listening on " + HOST.getHostAddress());
	}

	static void serve(int port, Handler handler) throws IOException {
		ServerSocket server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(HOST, port));
		new Thread(() -> {
			while (true) {
				try {
					Socket socket = server.accept();
					new Thread(() -> {
						try (socket) {
							handler.handle(socket);
						} catch (Exception e) {
							// the client closed the connection
						}
					}).start();
				} catch (IOException e) {
					return;
				}
			}
		}).start();
	}

	/** Sends every datagram back to its sender unchanged. */
	static void echo(DatagramSocket udp) {
		byte[] buf = new byte[2048];
		while (true) {
			try {
				DatagramPacket packet = new DatagramPacket(buf, buf.length);
				udp.receive(packet);
				udp.send(new DatagramPacket(buf, packet.getLength(), packet.getSocketAddress()));
			} catch (IOException e) {
				return;
			}
		}
	}

	/** Line commands; each reply is a status line (OK or NOK), body lines and a line ";". */
	static void control(Socket socket) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
		OutputStream out = socket.getOutputStream();
		write(out, "CONNECT OK!\n");
		String line;
		while ((line = reader.readLine()) != null) {
			line = line.trim();
			if (line.isEmpty()) continue;
			if (line.equals("RTRV-MY-IP:;")) {
				write(out, "OK\n" + socket.getInetAddress().getHostAddress() + "\n;\n");
			} else if (line.equals("RTRV-REAL-IP:;")) {
				write(out, "OK\n" + socket.getLocalAddress().getHostAddress() + "\n;\n");
			} else {
				write(out, "NOK\nUNKNOWN COMMAND " + line + "\n;\n");
			}
		}
	}

	/** Writes random data until the client closes. */
	static void download(Socket socket) throws IOException {
		byte[] data = new byte[64 * 1024];
		new Random().nextBytes(data);
		OutputStream out = socket.getOutputStream();
		while (true) {
			out.write(data);
		}
	}

	/** Counts what the client sends and reports each 500 ms slice as seq:bytes:ms:bps. */
	static void upload(Socket socket) throws Exception {
		InputStream in = socket.getInputStream();
		OutputStream out = socket.getOutputStream();
		AtomicLong received = new AtomicLong();
		write(out, "65536\n");
		Thread reader = new Thread(() -> count(in, received));
		reader.start();
		long before = System.nanoTime();
		for (int seq = 1; reader.isAlive(); seq++) {
			Thread.sleep(500);
			long now = System.nanoTime();
			long bytes = received.getAndSet(0);
			long millis = Math.max(1, (now - before) / 1_000_000);
			before = now;
			write(out, seq + ":" + bytes + ":" + millis + ":" + (bytes * 8000 / millis) + "\n");
		}
	}

	/** READY; AUTH-REQ:; AUTH-OK:...; START; STOP; while the children send the data. */
	static void multiDownload(Socket socket) throws IOException {
		InputStream in = socket.getInputStream();
		OutputStream out = socket.getOutputStream();
		write(out, "READY;");
		String request = readMessage(in);
		if (request == null || !request.startsWith("AUTH-REQ")) return;
		String id = newSession();
		write(out, "AUTH-OK:SESSIONID=" + id + ",BUFFER=" + BUFFER + ",OVERHEAD=" + OVERHEAD
				+ ",PORT=" + DOWN_PORTS + ";");
		readMessage(in);	// START;
		readMessage(in);	// STOP;
		SESSIONS.remove(id);
	}

	/**
	 * READY; AUTH-REQ:TIMESLICE=..,TESTCOUNT=..; AUTH-OK:...; START; then one DATA message per
	 * slice with the bytes all children received in it; STOP;.
	 */
	static void multiUpload(Socket socket) throws Exception {
		InputStream in = socket.getInputStream();
		OutputStream out = socket.getOutputStream();
		write(out, "READY;");
		String request = readMessage(in);
		if (request == null || !request.startsWith("AUTH-REQ")) return;
		Map<String, String> params = params(request);
		int timeSlice = Integer.parseInt(params.getOrDefault("TIMESLICE", "500"));
		int testCount = Integer.parseInt(params.getOrDefault("TESTCOUNT", "20"));
		String id = newSession();
		write(out, "AUTH-OK:SESSIONID=" + id + ",BUFFER=" + BUFFER + ",CHUNK=" + CHUNK
				+ ",PORT=" + UP_PORTS + ";");
		try {
			if (!"START;".equals(readMessage(in))) return;
			AtomicLong received = SESSIONS.get(id);
			received.set(0);
			long before = System.nanoTime();
			for (int i = 0; i < testCount; i++) {
				Thread.sleep(timeSlice);
				long now = System.nanoTime();
				long bytes = received.getAndSet(0);
				write(out, "DATA:BYTES=" + bytes + ",TIME=" + Math.max(1, (now - before) / 1_000_000) + ";");
				before = now;
			}
			readMessage(in);	// STOP;
		} finally {
			SESSIONS.remove(id);
		}
	}

	/** A child joins a session by its id, then sends (download) or counts (upload) data. */
	static void child(Socket socket, boolean download) throws IOException {
		InputStream in = socket.getInputStream();
		OutputStream out = socket.getOutputStream();
		write(out, "READY;");
		String request = readMessage(in);
		AtomicLong received = request == null ? null : SESSIONS.get(params(request).getOrDefault("SESSIONID", ""));
		if (received == null) {
			write(out, "AUTH-FAIL:UNKNOWN SESSION;");
			return;
		}
		write(out, "AUTH-OK;");
		if (!"START;".equals(readMessage(in))) return;
		if (download) {
			download(socket);
		} else {
			count(in, received);
		}
	}

	static void count(InputStream in, AtomicLong received) {
		byte[] buf = new byte[64 * 1024];
		try {
			int size;
			while ((size = in.read(buf)) != -1) {
				received.addAndGet(size);
			}
		} catch (IOException e) {
			// the client closed the connection
		}
	}

	static String newSession() {
		String id = String.valueOf(NEXT_ID.incrementAndGet());
		SESSIONS.put(id, new AtomicLong());
		return id;
	}

	/** Reads up to and including the ';' that ends a message; null at end of stream. */
	static String readMessage(InputStream in) throws IOException {
		StringBuilder message = new StringBuilder();
		int c;
		while ((c = in.read()) != -1) {
			message.append((char) c);
			if (c == ';') return message.toString();
		}
		return null;
	}

	/** The K=V pairs between the ':' and the ';' of a message. */
	static Map<String, String> params(String message) {
		Map<String, String> params = new HashMap<>();
		int colon = message.indexOf(':');
		for (String pair : message.substring(colon + 1, message.length() - 1).split(",")) {
			int eq = pair.indexOf('=');
			if (eq > 0) params.put(pair.substring(0, eq), pair.substring(eq + 1));
		}
		return params;
	}

	static void write(OutputStream out, String text) throws IOException {
		out.write(text.getBytes());
		out.flush();
	}
}
