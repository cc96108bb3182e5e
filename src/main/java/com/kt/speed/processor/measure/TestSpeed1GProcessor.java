/*
 * Runs one network speed test for a websocket session and replies with a single result map. It
 * first settles which servers to use from configuration and the request, then asks a control
 * server for addresses. It then runs TCP download, TCP upload, UDP delay and traceroute in that
 * order, pausing one second between steps. Each step sends start and end events, and meters stream
 * progress through handleEvent, which merges their values into a copy of the request. Results
 * build up in the shared response map. Because the bean is prototype scoped, each instance keeps
 * its own session, request and response.
 */
package com.kt.speed.processor.measure;

import com.kt.speed.control.ControlClient;
import com.kt.speed.control.ControlException;
import com.kt.speed.error.MyInternalException;
import com.kt.speed.measure.DownloadMultiMeter;
import com.kt.speed.measure.MeasureEvent;
import com.kt.speed.measure.MeasureEventHandler;
import com.kt.speed.measure.MeasureEventType;
import com.kt.speed.measure.TraceRouteAnalyzer;
import com.kt.speed.measure.TraceRouteResult;
import com.kt.speed.measure.UdpDelayMeter;
import com.kt.speed.measure.UdpDelayResult;
import com.kt.speed.measure.UploadMultiMeter;
import com.kt.speed.processor.AbstractWebsocketProcessor;
import com.kt.speed.util.MathUtils;
import com.kt.speed.util.SystemInfoUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.websocket.Session;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(value = "TEST-SPEED-1G")
@Scope("prototype")
@ConfigurationProperties(prefix = "com.kt.speed.measure.1g")
public class TestSpeed1GProcessor extends AbstractWebsocketProcessor
	implements MeasureEventHandler {

	//////////////////////////////////////////////////
	// parameters
	//////////////////////////////////////////////////
	protected String serverIpSpeed			= null;
	/**
	 * Left null in configuration, this is taken from the request's SERVER_IP_CONTROL, or else
	 * copied from serverIpSpeed by loadParams.
	 */
	protected String serverIpControl		= null;
	/**
	 * When null after loadParams, checkRealIp fills it with the control server's RTRV-REAL-IP
	 * answer, and every later step targets it.
	 */
	protected String serverIpMeasure		= null;
	protected int    serverPortControl		= 10015;
	protected int    serverPortDownload		= DownloadMultiMeter.DEFAULT_PORT;
	protected int    serverPortUpload		= UploadMultiMeter.DEFAULT_PORT;
	protected int    serverPortUdp			= UdpDelayMeter.DEFAULT_PORT;
	protected int    connectionTimeout		= 3000;
	/**
	 * Passed to the download meter and also echoed as TCP_WINDOW_DOWN; what zero means is left to
	 * the meter.
	 */
	protected int    downloadBufferSize		= 0;
	/**
	 * Time slice and count also give TEST_TIME: 500 * 20 / 1000 = 10 seconds.
	 */
	protected int    downloadTimeSlice		= 500;
	protected int    downloadTestCount		= 20;
	protected int    uploadBufferSize		= 0;
	protected int    uploadTimeSlice		= 500;
	protected int    uploadTestCount		= 20;
	/**
	 * MTU and packet overhead go only to the download meter.
	 */
	protected int	 mtuSize				= 1460;
	protected int	 packetOverhead			= 0;
	/**
	 * Chunk size goes only to the upload meter.
	 */
	protected int 	 chunkSize				= 0;
	/**
	 * Interval times count times 1.5 sets the UDP timeout: 100 * 100 * 1.5 = 15000, in the
	 * interval's unit.
	 */
	protected int    udpInterval			= 100;
	protected int    udpTestCount			= 100;
	protected int	 traceMaxHops			= 15;
	protected int	 traceHopInterval		= 500;

	//////////////////////////////////////////////////
	// runtime
	//////////////////////////////////////////////////
	protected Session session;
	/**
	 * Kept unchanged as the base of every event sent back to the client.
	 */
	protected Map<String, Object> request;
	/**
	 * Starts as a copy of the request and gathers all results; a result key replaces a request key
	 * of the same name.
	 */
	protected Map<String, Object> response;
	protected String localIp;
	protected String publicIp;

	/* (non-Javadoc)
	 * @see com.kt.speed.processor.AbstractWebsocketProcessor#process(javax.websocket.Session, java.util.Map)
	 */
	@Override
	public void process(Session session, Map<String, Object> request) {

		// save param
		this.session = session;
		this.request = request;
		// Copying the request makes the final reply echo every request field next to the results.
		this.response = new HashMap<String, Object>(request);

		// load params
		loadParams();

		///////////////////////////////////////////////
		// start
		///////////////////////////////////////////////
		// cpu load
		long[] ticks = SystemInfoUtils.getCpuLoadTicks();

		// Must run first: it sets localIp and publicIp and may set serverIpMeasure, which every
		// later step uses. If it throws, no step runs and no response is sent.
		checkRealIp();
		// An interrupt does not stop the run; mySleep restores the flag and the next step still
		// starts.
		mySleep(1000);
		measureDownloadSpeed();
		mySleep(1000);
		measureUploadSpeed();
		mySleep(1000);
		measureUdpDelay();
		mySleep(1000);
		traceroute();

		// get load
		double load = SystemInfoUtils.getCpuLoad(ticks) * 100;

		long memoryTotal = SystemInfoUtils.getTotalMemorySize();
		long memoryFree = SystemInfoUtils.getFreeMemorySize();
		// Percentage of memory in use, e.g. total 8192 and free 2048 give 6144 / 8192 * 100 =
		// 75.0.
		double memoryUsedRate = (double)(memoryTotal - memoryFree)/(double)memoryTotal * 100;

		// The CPU ticks were sampled before checkRealIp, so the load covers the whole test run.
		response.put("CPU_RATE", MathUtils.round(load, 2));
		response.put("MEMORY_RATE", MathUtils.round(memoryUsedRate, 3));
		response.put("MEMORY_SIZE", memoryTotal / 1024);  // kiloBytes
		response.put("MEMORY_FREE", memoryFree / 1024);  // kiloBytes
		// Derived from download settings only, with integer division: 300 ms * 5 / 1000 gives 1,
		// not 1.5.
		response.put("TEST_TIME", downloadTimeSlice * downloadTestCount / 1000); // seconds
		response.put("TCP_WINDOW_DOWN", downloadBufferSize);
		response.put("TCP_WINDOW_UP", uploadBufferSize);
		response.put("CPU_TYPE", SystemInfoUtils.getProcessorName());
		response.put("OS", SystemInfoUtils.getOsName());
		// The gateway is looked up for the route toward the measure server.
		response.put("GATEWAY", SystemInfoUtils.getGatewayIp(serverIpMeasure));
		// MAC and interface name are looked up by the local address of the control connection.
		response.put("MAC", SystemInfoUtils.getMacAddress(localIp));
		response.put("NIC", SystemInfoUtils.getIfName(localIp));
		response.put("PUBLIC_IP", publicIp);
		response.put("SERVER_REAL_IP", serverIpMeasure);
		response.put("IP", localIp);

		// Reached only if every step returned normally; an exception in any step skips this reply.
		websocket.sendResponse(session, response);
	}

	public void checkRealIp() {
		logger.info("################### CHECK IP #####################");

		ControlClient client = null;
		try {
			client = new ControlClient(serverIpControl, serverPortControl);
			// Fails after connectionTimeout, 3000 by default, and surfaces as a ControlException.
			client.connect(connectionTimeout);

			localIp = client.getLocalAddress();
			publicIp = client.send("RTRV-MY-IP:;");

			// The real IP is always requested, but a configured or request-given measure IP wins
			// and this answer is only logged.
			String realIp = client.send("RTRV-REAL-IP:;");
			if(serverIpMeasure != null) {
				// use force config
				logger.debug("Use Fixed Measure IP. realIp={}, fixedIp={}", realIp, serverIpMeasure);
			} else {
				logger.debug("MeasureIP={}", realIp);
				serverIpMeasure = realIp;
			}

			logger.debug("Public IP={}", publicIp);
			logger.debug("Local IP={}", localIp);
		} catch (ControlException e) {
			logger.error("Failed to check real ip", e);
			// Only ControlException is wrapped into this error key; other exceptions pass through
			// unchanged.
			throw new MyInternalException("error.network");
		} finally {
			// Close runs even when connect failed, as long as the client object was created.
			if(client != null) {
				client.close();
			}
		}
	}

	public void measureDownloadSpeed() {
		logger.info("################### DOWNLOAD #####################");

		// Start and end events carry only the request fields; progress values arrive through
		// handleEvent.
		sendEvent(MeasureEventType.DOWN_START);

		DownloadMultiMeter meter = new DownloadMultiMeter();
		meter.setBufferSize(downloadBufferSize);
		meter.setTimeSlice(downloadTimeSlice);
		meter.setTestCount(downloadTestCount);

		meter.setMtuSize(mtuSize);
		meter.setPacketOverhead(packetOverhead);

		// Registering this instance routes the meter's progress events to handleEvent.
		meter.setHandler(this);

		List<Long> values = meter.measure(serverIpMeasure, serverPortDownload);
		// Summarises the per-slice samples into response keys under the DOWN prefix.
		MathUtils.makeStatistics4bps("DOWN", response, values);

		sendEvent(MeasureEventType.DOWN_END);
	}

	public void measureUploadSpeed() {
		logger.info("################### UPLOAD #####################");

		sendEvent(MeasureEventType.UP_START);

		UploadMultiMeter meter = new UploadMultiMeter();
		meter.setBufferSize(uploadBufferSize);
		meter.setTimeSlice(uploadTimeSlice);
		meter.setTestCount(uploadTestCount);
		meter.setChunkSize(chunkSize);

		meter.setHandler(this);

		// Same flow as download, with upload settings, and statistics under the UP prefix.
		List<Long> values = meter.measure(serverIpMeasure, serverPortUpload);
		MathUtils.makeStatistics4bps("UP", response, values);

		sendEvent(MeasureEventType.UP_END);
	}

	public void measureUdpDelay() {

		logger.info("################### UDP #####################");

		sendEvent(MeasureEventType.UDP_START);

		UdpDelayMeter meter = new UdpDelayMeter();
		meter.setInterval(udpInterval);
		meter.setTestCount(udpTestCount);
		// Timeout is 1.5 times the nominal run time, so a late reply still has time to arrive.
		meter.setTestTimeout((int)(udpInterval * udpTestCount * 1.5));

		meter.setHandler(this);

		UdpDelayResult rst = meter.measure(serverIpMeasure, serverPortUdp);
		int sentCount = rst.getSentCount();
		int receivedCount = rst.getReceivedCount();

		response.put("UDP_COUNT", sentCount);
		// E.g. 100 sent and 97 received give a loss count of 3 and a rate of 0.03, a fraction
		// rather than a percent.
		response.put("UDP_LOSS_COUNT", (sentCount - receivedCount));
		// With nothing sent, the rate is reported as 0.0 instead of dividing by zero.
		response.put("UDP_LOSS_RATE", sentCount == 0 ? 0 :
			(double)(sentCount - receivedCount) / (double)sentCount);
		response.put("UDP_MIN", rst.getRttMin());
		response.put("UDP_MAX", rst.getRttMax());
		response.put("UDP_AVG", rst.getRttAvg());
		response.put("UDP_STD", rst.getRttStd());
		response.put("UDP_DATA_SIZE", UdpDelayMeter.DATA_SIZE);

		sendEvent(MeasureEventType.UDP_END);
	}

	public void traceroute() {
		logger.info("################### TRACEROUTE #####################");

		sendEvent(MeasureEventType.TRACE_START);

		TraceRouteAnalyzer analyzer = new TraceRouteAnalyzer();
		analyzer.setHopInterval(traceHopInterval);
		analyzer.setMaxHops(traceMaxHops);

		analyzer.setHandler(this);

		// Traces toward the measure server, up to traceMaxHops hops, spaced by traceHopInterval.
		TraceRouteResult rst = analyzer.trace(serverIpMeasure);

		response.put("HOP_COUNT", rst.getHopCount());
		response.put("TRACEROUTE", rst.getPath());

		sendEvent(MeasureEventType.TRACE_END);
	}

	public void loadParams() {

		// load params
		if(serverIpSpeed != null) {
			logger.info("FIXED SERVER IP=[{}]", serverIpSpeed);
		} else {
			// Unlike the other two addresses, this one has no fallback and reads the key without
			// checking for it.
			serverIpSpeed = String.valueOf(request.get("SERVER_IP_SPEED"));
			logger.debug("LOAD SERVER IP=[{}]", serverIpSpeed);
		}

		if(serverIpControl != null) {
			logger.info("FIXED CONTROL IP=[{}]", serverIpControl);
		} else if(request.containsKey("SERVER_IP_CONTROL")) {
			serverIpControl = String.valueOf(request.get("SERVER_IP_CONTROL"));
			logger.debug("LOAD CONTROL IP=[{}]", serverIpControl);
		} else {
			// With neither configuration nor request giving a control IP, the speed server doubles
			// as control server.
			serverIpControl = serverIpSpeed;
		}

		// Without a configured or request value, this stays null so checkRealIp takes the server's
		// answer.
		if(serverIpMeasure != null) {
			logger.info("FIXED MEASURE IP=[{}]", serverIpMeasure);
		} else if(request.containsKey("SERVER_IP_MEASURE")) {
			serverIpMeasure = String.valueOf(request.get("SERVER_IP_MEASURE"));
			logger.debug("LOAD MEASURE IP=[{}]", serverIpMeasure);
		}
	}

	public void sendEvent(MeasureEventType type) {
		// The event name is the enum's string form, and the payload is the untouched request map.
		websocket.send(session, type.toString(), request);
	}

	/* (non-Javadoc)
	 * @see com.kt.speed.measure.MeasureEventHandler#handleEvent(com.kt.speed.measure.MeasureEvent)
	 */
	@Override
	public void handleEvent(MeasureEvent event) {
		// Copying keeps the shared request map free of measure values, so later events don't carry
		// stale numbers.
		Map<String, Object> data = new HashMap<String, Object>(request);
		// Measure values replace request fields that share a key.
		data.putAll(event.getMeasureValues());
		websocket.send(this.session, event.getType().toString(), data);
	}

	protected void mySleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			logger.error("thread interrupted.", e);
			// With the flag restored, each later sleep throws at once, so the remaining pauses are
			// skipped but still logged.
			Thread.currentThread().interrupt();
		}
	}

	public String getServerIpSpeed() {
		return serverIpSpeed;
	}

	/**
	 * Property binding follows the setter name, so the property is serverIpSpeed under the class
	 * prefix, whatever the parameter is called.
	 */
	public void setServerIpSpeed(String serverIp) {
		this.serverIpSpeed = serverIp;
	}

	public String getServerIpControl() {
		return serverIpControl;
	}

	public void setServerIpControl(String serverIpControl) {
		this.serverIpControl = serverIpControl;
	}

	public String getServerIpMeasure() {
		return serverIpMeasure;
	}

	/**
	 * A value set here makes checkRealIp ignore the control server's real-IP answer.
	 */
	public void setServerIpMeasure(String serverIpMeasure) {
		this.serverIpMeasure = serverIpMeasure;
	}

	public int getServerPortControl() {
		return serverPortControl;
	}

	public void setServerPortControl(int serverPortControl) {
		this.serverPortControl = serverPortControl;
	}

	public int getServerPortDownload() {
		return serverPortDownload;
	}

	public void setServerPortDownload(int serverPortDown) {
		this.serverPortDownload = serverPortDown;
	}

	public int getServerPortUpload() {
		return serverPortUpload;
	}

	public void setServerPortUpload(int serverPortUp) {
		this.serverPortUpload = serverPortUp;
	}

	public int getServerPortUdp() {
		return serverPortUdp;
	}

	public void setServerPortUdp(int serverPortUdp) {
		this.serverPortUdp = serverPortUdp;
	}

	public int getConnectionTimeout() {
		return connectionTimeout;
	}

	public void setConnectionTimeout(int connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}

	public int getDownloadBufferSize() {
		return downloadBufferSize;
	}

	public void setDownloadBufferSize(int downloadBufferSize) {
		this.downloadBufferSize = downloadBufferSize;
	}

	public int getDownloadTimeSlice() {
		return downloadTimeSlice;
	}

	/**
	 * Also changes the reported TEST_TIME, not only the download sampling.
	 */
	public void setDownloadTimeSlice(int downloadTimeSlice) {
		this.downloadTimeSlice = downloadTimeSlice;
	}

	public int getDownloadTestCount() {
		return downloadTestCount;
	}

	/**
	 * Also changes the reported TEST_TIME.
	 */
	public void setDownloadTestCount(int downloadTestCount) {
		this.downloadTestCount = downloadTestCount;
	}

	public int getUploadBufferSize() {
		return uploadBufferSize;
	}

	public void setUploadBufferSize(int uploadBufferSize) {
		this.uploadBufferSize = uploadBufferSize;
	}

	public int getUploadTimeSlice() {
		return uploadTimeSlice;
	}

	public void setUploadTimeSlice(int uploadTimeSlice) {
		this.uploadTimeSlice = uploadTimeSlice;
	}

	public int getUploadTestCount() {
		return uploadTestCount;
	}
	public int getMtuSize() {
		return mtuSize;
	}

	public void setMtuSize(int mtuSize) {
		this.mtuSize = mtuSize;
	}

	public int getPacketOverhead() {
		return packetOverhead;
	}

	public void setPacketOverhead(int packetOverhead) {
		this.packetOverhead = packetOverhead;
	}

	public void setUploadTestCount(int uploadTestCount) {
		this.uploadTestCount = uploadTestCount;
	}

	public int getUdpInterval() {
		return udpInterval;
	}

	/**
	 * Also scales the UDP timeout, together with udpTestCount.
	 */
	public void setUdpInterval(int udpInterval) {
		this.udpInterval = udpInterval;
	}

	public int getUdpTestCount() {
		return udpTestCount;
	}

	/**
	 * Also scales the UDP timeout, together with udpInterval.
	 */
	public void setUdpTestCount(int udpTestCount) {
		this.udpTestCount = udpTestCount;
	}

	public int getTraceMaxHops() {
		return traceMaxHops;
	}

	public void setTraceMaxHops(int traceMaxHops) {
		this.traceMaxHops = traceMaxHops;
	}

	public int getTraceHopInterval() {
		return traceHopInterval;
	}

	public void setTraceHopInterval(int traceHopInterval) {
		this.traceHopInterval = traceHopInterval;
	}

	/**
	 * @return the chunkSize
	 */
	public int getChunkSize() {
		return chunkSize;
	}

	/**
	 * @param chunkSize the chunkSize to set
	 */
	public void setChunkSize(int chunkSize) {
		this.chunkSize = chunkSize;
	}

}
