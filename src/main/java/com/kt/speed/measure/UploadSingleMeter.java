/*
 * Measures upload throughput over a single socket. After connecting, the first text line from the
 * server gives the chunk size. UploadThread then writes one byte followed by the chunk repeatedly,
 * while the calling thread reads colon-separated report lines. Each four-field line yields a
 * per-slice bps value and a cumulative bps value; the per-slice value is collected and raised as
 * an event. After testCount lines, or at end of stream, the writer is told to end and the socket
 * is closed in finally.
 */
package com.kt.speed.measure;

import com.kt.speed.core.DelayedSocketCloser;
import com.kt.speed.error.MyInternalException;
import com.kt.speed.util.MathUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UploadSingleMeter {
	public static final int DEFAULT_PORT=10013;
	public static final int DEFAULT_CHUNK_SIZE=1024*64;
	private final Logger logger = LoggerFactory.getLogger(getClass());
	private int timeSlice=500;		// ms, 500ms
	private int testCount = 20;
	private int connectionTimeout = 3000;
	/**
	 * 1024 * 128 * 4 = 524,288 bytes, requested as the socket send buffer before connecting.
	 */
	private int bufferSize= 1024*128*4;
	private int chunkSize = 0;
	private MeasureEventHandler handler;

	public List<Long> measure(String ip) {
		return measure(ip, DEFAULT_PORT);
	}
	
	public List<Long> measure(String ip, int port) {

		List<Long>	values = new ArrayList<Long>(testCount);

		InetSocketAddress remote = new InetSocketAddress(ip, port);
		Socket socket = new Socket();
		InputStream in = null;
		OutputStream out = null;

		// for high speed window size
		try {
			socket.setTcpNoDelay(true);
			socket.setSendBufferSize(bufferSize);
		} catch (SocketException e) {
			logger.debug("can not change socket parameter : {}", e.getMessage());
		}

		// The closing delay comes from the current settings: 500 * 20 * 1.5 = 15000 ms.
		DelayedSocketCloser socketCloser = new DelayedSocketCloser(socket, (long)(timeSlice * testCount * 1.5));

		try {
			socket.connect(remote, connectionTimeout);
			logger.debug("Server Connect OK.");

			in = socket.getInputStream();
			out = socket.getOutputStream();

			BufferedReader	reader = new BufferedReader(new InputStreamReader(in));
			logger.debug("buffer=(receive={}, send={}), soLinger={}, tos={}", 
					socket.getReceiveBufferSize(), socket.getSendBufferSize(), socket.getSoLinger(), socket.getTrafficClass());
					
			String	msg = reader.readLine();
			logger.debug("server chunk size=[{}]", msg);

			if (chunkSize==0) {
				// A null or empty first line falls back to 65,536 bytes. A non-numeric line throws
				// NumberFormatException, which ends as an error.internal failure.
				chunkSize = (msg!=null && !msg.isEmpty() ? Integer.parseInt(msg): DEFAULT_CHUNK_SIZE);
			}
			logger.info("chunk size=[{}]", chunkSize);
			byte[]	chunk = new byte[chunkSize];
			for (int i=0; i<chunkSize; i++){
				chunk[i] = 'B';
			}

			UploadThread	thread = new UploadThread(out, chunk);
			thread.start();

			int		count=0;
			long	totalBytes = 0;
			long	currentBytes = 0;
			long	currentDuration = 0;
			long	totalDuration = 0;
			long	bps = 0;
			long	bpsTotal = 0;
			String[] ss;

			socketCloser.start();

			while(( msg=reader.readLine()) !=null) {
				count++;
				logger.debug("recveived message=[{}]", msg);
				ss = msg.split("\\:");

				// Only lines with four fields are measured, using field 1 as bytes and field 2 as
				// milliseconds. For example, 6,250,000 bytes in 500 ms gives 100,000,000 bps.
				if (ss.length==4) {
					currentBytes = Long.parseLong(ss[1]);
					currentDuration = Long.parseLong(ss[2]);
					bps = currentBytes*8*1000/currentDuration;
					
					totalBytes += currentBytes;
					totalDuration += currentDuration;
					// Cumulative rate over all slices so far, recomputed from the running totals
					// rather than averaged from the per-slice values.
					bpsTotal = totalBytes*8*1000/totalDuration;

					String log = String.format("#%02d  bytes=%9d,  Mbps=%7.2f,  Duration=%3d", count, currentBytes, bps/1000000.0, currentDuration);		
					logger.debug(log);
					values.add(bps);

					callback(currentDuration, currentBytes, totalBytes, bps, bpsTotal);
				}

				// Every line counts toward the limit, including lines that are not four fields, so
				// the list can hold fewer than testCount values.
				if (count==testCount) break;
			} 

			// Only sets a flag. The writer notices it between writes, and a blocked write ends
			// when finally closes the socket.
			thread.end();
			String log = String.format("Total Bytes=%10d,  Mbps=%7.2f,  Duration=%3d", totalBytes, bpsTotal/1000000.0, totalDuration);		
			logger.debug(log);

		} catch (IOException e) {
			logger.error("Failed to measure upload speed", e);
			throw new MyInternalException("error.network");
		} catch (RuntimeException e) {
			logger.error("Failed to measure upload speed", e);
			throw new MyInternalException("error.internal");
		} finally {
			socketCloser.cancel();
			try {
				socket.close();
			} catch (IOException e) {
				// nothing to do. normal case catch IOException stream close
			}
		}

		
		return values;
	}

	class UploadThread extends Thread {
		private OutputStream	out = null;
		private byte[]			chunk = null;
		private boolean			finish=false;
		
		public UploadThread(OutputStream out, byte[] chunk) {
			this.out = out;
			this.chunk = chunk;
		}

		@Override
		public void run() {
			logger.debug("start upload thread");
			try {
				out.write(new byte[]{'A'});
				out.flush();
				while(!finish) {
					out.write(chunk);
					out.flush();
				}
			} catch (IOException e) {
				// the socket is closed when the measurement ends
			}
			logger.debug("finish upload thread");
		}
		
		public void end() {
			finish = true;
		}
	}

	/**
	 * bytesTotal is sent as BYTES_TOTAL alongside the per-slice figures; MBPS is rounded to three
	 * decimals.
	 */
	private void callback(long durationMills, long bytes, long bytesTotal, long bps, long bpsTotal ) {
		MeasureEvent event = new MeasureEvent(MeasureEventType.UP);
		event.setMeasureValue("DURATION", durationMills);
		event.setMeasureValue("BYTES",	bytes);
		event.setMeasureValue("BYTES_TOTAL", bytesTotal);
		event.setMeasureValue("BPS", 	bps);
		event.setMeasureValue("MBPS",  MathUtils.round(bps/1000000.0, 3));

		if (handler!=null) {
			handler.handleEvent(event);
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
	public int getChunkSize() {
		return chunkSize;
	}
	public void setChunkSize(int chunkSize) {
		this.chunkSize = chunkSize;
	}
	public MeasureEventHandler getHandler() {
		return handler;
	}
	public void setHandler(MeasureEventHandler handler) {
		this.handler = handler;
	}
}
