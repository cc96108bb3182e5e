/*
 * Measures upload throughput with one control connection and several parallel data connections.
 * The control socket waits for READY, sends the time slice and test count, and reads AUTH-OK
 * parameters: session id, buffer size, chunk size and a comma-separated port list. One
 * ChildUploadRunner thread per port authenticates with that session id and writes the shared chunk
 * until stopped. After START, the control loop reads one DATA report per slice, turns it into bits
 * per second, collects it and raises an event. sessionId, chunk, bufferSize and readySignal must
 * be set before the children start; the finally block stops the children, restores the thread
 * priority and closes the socket.
 */
package com.kt.speed.measure;

import com.kt.speed.core.DelayedSocketCloser;
import com.kt.speed.error.MyInternalException;
import com.kt.speed.util.MathUtils;
import com.kt.speed.util.ParamUtils;
import com.kt.speed.util.SocketUtils;
import com.kt.speed.util.SystemInfoUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UploadMultiMeter {
	public static final int DEFAULT_PORT=10031;
	public static final int DEFAULT_BUFFER_SIZE= 1024*1024;
	public static final int DEFAULT_CHUNK_SIZE= 8*1024;
	public static final int MAX_BUFFER_4MAC = 1024*1024*4;
	public static final int WAITING_TIMEOUT=15000;
	public static final int REQUEST_TIMEOUT=3000;
	private final Logger logger = LoggerFactory.getLogger(getClass());
	private int timeSlice=500;		// ms, 500ms
	private int testCount = 20;
	/**
	 * Computed once when the object is built: 500 * 20 * 2.5 = 25000 ms. Calling setTimeSlice or
	 * setTestCount afterwards does not change it.
	 */
	private int testTimeout = (int)(timeSlice*testCount*2.5);
	private int mtuSize = 1460;
	private int connectionTimeout=3000;
	/**
	 * Zero means the size has not been chosen yet, so the server's BUFFER value is used; a nonzero
	 * value set through setBufferSize takes precedence.
	 */
	private int bufferSize = 0;
	private int chunkSize=0;
	private byte[] chunk;
	private int waitingTimeout=WAITING_TIMEOUT;
	private int requestTimeout=REQUEST_TIMEOUT;
	private String sessionId;
	/**
	 * Created in prepareChildRunners with one count per child port. Each child counts it down
	 * once, so the parent can stop waiting early.
	 */
	private CountDownLatch readySignal;

	private MeasureEventHandler handler;

	public List<Long>  measure(String ip) {
		return measure(ip, DEFAULT_PORT);
	}

	public List<Long> measure(String ip, int port) {
		List<Long>	values = new ArrayList<Long>(testCount);

		InetSocketAddress remote = new InetSocketAddress(ip, port);
		Socket socket = new Socket();

		DelayedSocketCloser	socketCloser = new DelayedSocketCloser(socket, testTimeout);

		int				priority;
		List<ChildUploadRunner>		childRunners = new ArrayList<ChildUploadRunner>();

		priority = Thread.currentThread().getPriority();

		try {
			socket.connect(remote, connectionTimeout);
			logger.info("Server Connect OK.");

			InputStream in = socket.getInputStream();
			OutputStream out = socket.getOutputStream();

			// Raised for the duration of the measurement; the finally block puts back the value
			// saved in priority.
			setThreadPriority(Thread.MAX_PRIORITY);

			// wait READY signal from server
			String recv = readMessage(in, waitingTimeout);
			if (!recv.equals("READY;")) {
				logger.debug("Unexpected response. Expected=[READY;], Received=[{}]", recv);
				throw new MyInternalException("error.network");
			}

			// for authentication and negotiation parameter
			String send = String.format("AUTH-REQ:TIMESLICE=%s,TESTCOUNT=%s;", timeSlice, testCount);

			// The message format is defined by the server protocol. The loop below runs testCount
			// times, so the server must agree on the same count.
			out.write(send.getBytes());
			out.flush();

			Map<String, String> params; 

			// for receive session id, buffer size
			recv = readMessage(in, requestTimeout);
			if (!recv.startsWith("AUTH-OK")) {
				logger.debug("Unexpected response. Expected=[AUTH-OK:...], Received=[{}]", recv);
				throw new MyInternalException("error.network");
			}

			params = ParamUtils.getParamMap(recv);
			sessionId = params.get("SESSIONID");
			choiceBufferSize(params.get("BUFFER"));
			// Publishes the chosen buffer size as a JVM-wide system property.
			System.setProperty("TCP_WINDOW_DOWN",String.valueOf( bufferSize));
			choiceChunkSize(params.get("CHUNK"));
			// Must run after choiceChunkSize and before the children start, because every child
			// writes this one shared array.
			initChunk();

			// preparing child runner
			prepareChildRunners(childRunners, ip, params.get("PORT"));

			long totalBytes = 0;
			long currentBytes = 0;
			long currentDuration = 0;
			long totalDuration = 0;

			send = "START;";
			out.write(send.getBytes());
			out.flush();
			// Started only after START is sent, so the connection and handshake time do not count
			// against testTimeout.
			socketCloser.start();

			for (int i=0; i<testCount; i++) {
				recv = readMessage(in, requestTimeout);
				if (!recv.startsWith("DATA")) {
					logger.debug("Unexpected response. Expected=[DATA:...], Received=[{}]", recv);
					throw new MyInternalException("error.network");
				}

				params = ParamUtils.getParamMap(recv);
				currentBytes = Long.parseLong(params.get("BYTES"));
				currentDuration = Long.parseLong(params.get("TIME"));

				totalBytes += currentBytes;
				totalDuration += currentDuration;

				// Worked example: 3,125,000 bytes in 500 ms gives 3,125,000 * 1000 * 8 / 500 =
				// 50,000,000 bps, which is 50 Mbps.
				long bps = currentBytes * 1000 * 8 / currentDuration;	// bits/seconds : currentTime==ms, not seconds
				double d = (double)currentDuration/timeSlice;
				// Flags slices more than 10% away from timeSlice. With a 500 ms slice, 550 ms
				// gives exactly 1.1 and is not flagged, while 560 ms gives 1.12 and is.
				if (d<0.9 || d>1.1) {
					logger.error("################### Abnormal real time slice::: realTime={}ms", currentDuration);
				}

				String log = String.format("#%02d  bytes=%9d,  Mbps=%7.2f,  Duration=%d", (i+1), currentBytes, bps/1000000.0, currentDuration);		
				logger.debug(log);

				values.add(bps);

				callback(currentDuration, currentBytes, bps);

				// Checked once per slice. If no child is still sending, the reports would measure
				// nothing, so the measurement fails.
				int runningCount = getRunningCount(childRunners);
				if (runningCount==0) {
					logger.error("No ChildRunner exists");
					throw new MyInternalException("error.network");
				}
			}

			send = "STOP;";
			out.write(send.getBytes());
			out.flush();

			double mbps = totalBytes * 1000.0 * 8 / totalDuration / 1000000;
			logger.info("total test time={}ms", totalDuration);
			// The cast truncates to two decimals; for example, 50.4567 Mbps is logged as 50.45.
			logger.info("total bytes={}, Mbps={}", totalBytes, (int)(mbps*100)/100.0);

		} catch (IOException e) {
			logger.error("Failed to measure download speed", e);
			throw new MyInternalException("error.network");
		} catch (MyInternalException e) {
			throw e;
		} catch (RuntimeException e) {
			logger.error("Failed to measure download speed", e);
			throw new MyInternalException("error.internal");
		} catch (InterruptedException e) {
			// keep the interrupt status and return the values collected so far
			Thread.currentThread().interrupt();
		} finally {
			// stop() only sets a flag. Each child exits at its next loop check, or when its own
			// closer shuts its socket.
			for(ChildUploadRunner child : childRunners) {
				child.stop();
			}
			setThreadPriority(priority);

			socketCloser.cancel();

			try {
				socket.close();
			} catch (IOException e) {
				// nothing to do. normal case catch IOException stream close
			}
		}

		return values;
	}

	/**
	 * Builds one runner per comma-separated port. Given "10032,10033", it starts two threads and a
	 * latch of 2. If ports is null, the list is empty and the latch starts at zero, so await
	 * returns at once and the measure loop later fails with "No ChildRunner exists".
	 */
	private void prepareChildRunners(List<ChildUploadRunner> childRunners, String ip, String ports) throws InterruptedException {
		List<Integer> portList = new ArrayList<Integer>();
		if (ports != null) {
			String[] ss = ports.split("\\,");
			for(String sPort : ss) {
				int childPort = Integer.parseInt(sPort);
				portList.add(childPort);
			}
		}

		readySignal = new CountDownLatch(portList.size());

		for (int childPort : portList) {
			ChildUploadRunner childRunner = new ChildUploadRunner(ip, childPort);
			childRunners.add(childRunner);

			Thread childThread = new Thread(childRunner);
			childThread.setName("UpChild-" + childPort);
			childThread.start();
		}

		// check valid child runner or not
		boolean allReadyOk = readySignal.await(REQUEST_TIMEOUT, TimeUnit.MILLISECONDS);
		if (!allReadyOk) {

			logger.info("Active ChildRunner={}/{}", (childRunners.size() - readySignal.getCount()), childRunners.size());
		}

		// Wait for Child preparation(wait all OPEN SOCKET)
		Thread.sleep(200);
	}

	/**
	 * Each instance owns one data socket. Its volatile flags let the control thread stop it
	 * through stopped and poll it through running.
	 */
	public class ChildUploadRunner implements Runnable {
		final String ip;
		final int port;
		volatile boolean stopped=false;
		volatile boolean running=false;

		public ChildUploadRunner(String ip, int port) {
			this.ip = ip;
			this.port = port;
		}

		@Override
		public void run() {
			logger.debug("ChildRunner-{} Start", port);

			setThreadPriority(Thread.MIN_PRIORITY);

			InetSocketAddress remote = new InetSocketAddress(ip, port);
			Socket socket = new Socket();

			// for high speed window size
			if (!SystemInfoUtils.isWindows() && bufferSize > MAX_BUFFER_4MAC) {
				bufferSize = MAX_BUFFER_4MAC;
			}

			try {
				socket.setTcpNoDelay(true);
				socket.setSendBufferSize(bufferSize);
			} catch (SocketException e) {
				logger.debug("can not change socket parameter : {}", e.getMessage());
			}

			DelayedSocketCloser socketCloser = new DelayedSocketCloser(socket, testTimeout);

			try {
				socket.connect(remote, connectionTimeout);
				logger.debug("Connect OK.");

				InputStream in = socket.getInputStream();
				OutputStream out = socket.getOutputStream();

				// wait READY signal from parent
				String recv = readMessage(in, requestTimeout);
				if (!recv.startsWith("READY;")) {
					logger.debug("Unexpected response. Expected=[READY;], Received=[{}]", recv);
					return;
				}

				String send = String.format("AUTH-REQ:SESSIONID=%s;", sessionId);
				out.write(send.getBytes());
				out.flush();

				// wait OK signal from parent
				recv = readMessage(in, requestTimeout);
				if (!recv.startsWith("AUTH-OK;")) {
					logger.debug("Unexpected response. Expected=[AUTH-OK;], Received=[{}]", recv);
					return;
				}

				// Set before the countdown so that the parent, once released, already counts this
				// runner as running.
				running=true;
				readySignal.countDown();

				send = "START;";
				out.write(send.getBytes());
				out.flush();

				socketCloser.start();
				// Ends when stop() is called, when the thread is interrupted, or when the socket
				// is closed. A write that is blocked on a closed socket ends with an IOException
				// instead.
				while(!stopped && !Thread.interrupted() && !socket.isClosed()) {
					out.write(chunk);
					out.flush();
				}
			} catch (IOException | RuntimeException e) {
				logger.error("Exception in ChildRunner-{}", port, e);
				// A runner that failed before authenticating still counts down, so the parent does
				// not wait the full timeout for it.
				if (!running) {
					readySignal.countDown();
				}
			} finally {
				socketCloser.cancel();
				// Cleared on every exit path, which lets getRunningCount in the control loop
				// notice dead children.
				running=false;

				try {
					socket.close();
				} catch (IOException e) {
					// nothing to do. normal case catch IOException stream close
				}
			}
			logger.debug("ChildRunner-{} Stop", port);
		}

		public void stop() {
			stopped = true;
		}
		public boolean isRunning() {
			return running;
		}
	}

	private int getRunningCount(List<ChildUploadRunner> childRunners) {
		int	runningCount = 0;
		for (ChildUploadRunner runner : childRunners) {
			if (runner.isRunning()) runningCount++;
		}	
		return runningCount;
	}

	private void callback(long durationMills, long bytes, long bps) {
		MeasureEvent event = new MeasureEvent(MeasureEventType.UP);
		event.setMeasureValue("DURATION", durationMills);
		event.setMeasureValue("BYTES",	bytes);
		event.setMeasureValue("BPS", 	bps);
		// MBPS is rounded to three decimals. The event is built even when no handler is set, and
		// is then dropped.
		event.setMeasureValue("MBPS",  	MathUtils.round(bps/1000000.0, 3));

		if (handler!=null) {
			handler.handleEvent(event);
		}
	}

	private void initChunk() {
		chunk = new byte[chunkSize];
		for (int i=0; i<chunkSize; i++){
			chunk[i] = 'A';
		}
	}

	private void choiceChunkSize(String serverValue) {
		// A nonzero chunk size set by the caller wins. A missing or non-numeric server value makes
		// parseInt throw, which falls back to 8 KB.
		if (chunkSize==0) {
			try {
				chunkSize = Integer.parseInt(serverValue);
			} catch (RuntimeException e) { 
				chunkSize = DEFAULT_CHUNK_SIZE;
			}
		}
		logger.info("chunk size = {}", chunkSize);
	}	

	private void choiceBufferSize(String serverValue) {
		if (bufferSize==0) {
			try {
				bufferSize = Integer.parseInt(serverValue);
			} catch (RuntimeException e) { 
				bufferSize = DEFAULT_BUFFER_SIZE;
			}
		}
		logger.info("buffer size = {}", bufferSize);
	}

	public String readMessage(InputStream in, long timeout) throws IOException {
		// A null result is treated as a timeout and turned into a network error, so callers never
		// see null.
		String message = SocketUtils.readMessage(in, timeout);
		if (message == null) {
			logger.error("Request Timed out");
			throw new MyInternalException("error.network");
		} 
		logger.debug("receive message:[{}]", message);

		return message;
	}

	/**
	 * A SecurityException is ignored, so priority changes are best-effort and the measurement goes
	 * on without them.
	 */
	private void setThreadPriority(int priority) {
		try {
			Thread.currentThread().setPriority(priority);
		} catch (SecurityException e) {
			// no operator
		}
	}

	public int getTimeSlice() {
		return timeSlice;
	}
	public void setTimeSlice(int timeSlice) {
		this.timeSlice = timeSlice;
	}
	public int getTestCount() {
		return testCount;
	}
	public void setTestCount(int testCount) {
		this.testCount = testCount;
	}
	public int getTestTimeout() {
		return testTimeout;
	}
	public void setTestTimeout(int testTimeout) {
		this.testTimeout = testTimeout;
	}
	public int getMtuSize() {
		return mtuSize;
	}
	public void setMtuSize(int mtuSize) {
		this.mtuSize = mtuSize;
	}
	public int getConnectionTimeout() {
		return connectionTimeout;
	}
	public void setConnectionTimeout(int connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}
	public int getBufferSize() {
		return bufferSize;
	}
	public void setBufferSize(int bufferSize) {
		this.bufferSize = bufferSize;
	}
	public MeasureEventHandler getHandler() {
		return handler;
	}
	public void setHandler(MeasureEventHandler handler) {
		this.handler = handler;
	}
	public int getWaitingTimeout() {
		return waitingTimeout;
	}
	public void setWaitingTimeout(int waitingTimeout) {
		this.waitingTimeout = waitingTimeout;
	}
	public int getRequestTimeout() {
		return requestTimeout;
	}
	public void setRequestTimeout(int requestTimeout) {
		this.requestTimeout = requestTimeout;
	}

	public int getChunkSize() {
		return chunkSize;
	}
	public void setChunkSize(int chunkSize) {
		this.chunkSize = chunkSize;
	}
}
