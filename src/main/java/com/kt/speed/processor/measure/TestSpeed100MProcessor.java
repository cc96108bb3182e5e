/*
 * Runs one network measurement session for a websocket client and sends the combined results back.
 * It first works out the server addresses with loadParams and checkRealIp, then runs download,
 * upload, UDP delay and traceroute tests in that order, pausing one second before each. Every
 * result, plus CPU, memory and interface details, is gathered into one response map that is sent
 * with sendResponse at the end. While the tests run, the meters call back into handleEvent, which
 * forwards their progress values to the same session. The session, request, response and resolved
 * IPs live in instance fields, so loadParams and checkRealIp must run before any meter, because
 * they set serverIpMeasure.
 */
package com.kt.speed.processor.measure;

import com.kt.speed.control.ControlClient;
import com.kt.speed.control.ControlException;
import com.kt.speed.error.MyInternalException;
import com.kt.speed.measure.DownloadSingleMeter;
import com.kt.speed.measure.MeasureEvent;
import com.kt.speed.measure.MeasureEventHandler;
import com.kt.speed.measure.MeasureEventType;
import com.kt.speed.measure.TraceRouteAnalyzer;
import com.kt.speed.measure.TraceRouteResult;
import com.kt.speed.measure.UdpDelayMeter;
import com.kt.speed.measure.UdpDelayResult;
import com.kt.speed.measure.UploadSingleMeter;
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

/**
 * Fields are bound from properties under this prefix. Server IPs set here are kept, and loadParams
 * then ignores the matching request values.
 */
@Component("TEST-SPEED-100M")
@Scope("prototype")
@ConfigurationProperties(prefix = "com.kt.speed.measure.100m")
public class TestSpeed100MProcessor extends AbstractWebsocketProcessor implements MeasureEventHandler{
	/**
	 * If this is not configured, loadParams reads it from the request key SERVER_IP_SPEED. It is
	 * also the fallback for the control IP.
	 */
	private String serverIpSpeed = null;
	private String serverIpControl = null;
	/**
	 * Every meter targets this address. If it is still null after loadParams, checkRealIp fills it
	 * from the control server's RTRV-REAL-IP reply.
	 */
	private String serverIpMeasure = null;
	private int serverPortControl = 10011;
	private int serverPortDownload = DownloadSingleMeter.DEFAULT_PORT;
	private int serverPortUpload = UploadSingleMeter.DEFAULT_PORT;
	private int serverPortUdp = UdpDelayMeter.DEFAULT_PORT;
	private int connectionTimeout = 3000;
	/**
	 * This is 524288 bytes, and it is also reported unchanged as TCP_WINDOW_DOWN.
	 */
	private int downloadBufferSize = 512 * 1024;
	/**
	 * With the defaults, TEST_TIME is reported as 500 * 20 / 1000 = 10.
	 */
	private int downloadTimeSlice = 500;
	private int downloadTestCount = 20;
	private int uploadBufferSize = 512 * 1024;
	private int uploadTimeSlice = 500;
	private int uploadTestCount = 20;
	private int mtuSize = 1460;
	private int packetOverhead = 40;
	/**
	 * This is 8192, and only the upload meter uses it.
	 */
	private int chunkSize = 1 << 13;
	private int udpInterval = 100;
	/**
	 * Together with udpInterval this sets the UDP timeout: 100 * 100 * 1.5 = 15000.
	 */
	private int udpTestCount = 100;
	private int traceMaxHops = 15;
	private int traceHopInterval = 500;
	
	private Session session;
	private Map<String, Object> request;
	/**
	 * Starts as a copy of the request, so every request key is echoed back next to the measurement
	 * results.
	 */
	private Map<String, Object> response;
	
	/**
	 * Comes from the control connection's local end and is used to look up the MAC address and
	 * interface name.
	 */
	private String localIp;
	private String publicIp;

	@Override
	@SuppressWarnings("Duplicates")
	public void process(Session session, Map<String, Object> request) {
		this.session = session;
		this.request = request;
		this.response = new HashMap<>(request);
		
		loadParams();
		
		// The CPU ticks are sampled before any test, so getCpuLoad measures load over the whole
		// run.
		long[] ticks = SystemInfoUtils.getCpuLoadTicks();
		
		// A control failure throws MyInternalException here, which stops the run before any
		// measurement starts.
		checkRealIp();
		
		mySleep(1000);
		measureDownloadSpeed();
		mySleep(1000);
		measureUploadSpeed();
		mySleep(1000);
		measureUdpDelay();
		mySleep(1000);
		traceroute();
		
		double load = SystemInfoUtils.getCpuLoad(ticks) * 100;
		long memoryTotal = SystemInfoUtils.getTotalMemorySize();
		long memoryFree = SystemInfoUtils.getFreeMemorySize();
		// For example, a total of 8000 and free of 2000 gives (8000 - 2000) / 8000 * 100 = 75.0.
		double memoryUsedRate = (double)(memoryTotal - memoryFree) / memoryTotal * 100;

		response.put("CPU_RATE", MathUtils.round(load, 2));
		response.put("MEMORY_RATE", MathUtils.round(memoryUsedRate, 3));
		response.put("MEMORY_SIZE", memoryTotal / 1024);
		response.put("MEMORY_FREE", memoryFree / 1024);
		// Uses only the download settings and integer division, so a 250 slice with 3 tests gives
		// 750 / 1000 = 0.
		response.put("TEST_TIME", downloadTimeSlice * downloadTestCount / 1000);
		response.put("TCP_WINDOW_DOWN", downloadBufferSize);
		response.put("TCP_WINDOW_UP", uploadBufferSize);
		response.put("CPU_TYPE", SystemInfoUtils.getProcessorName());
		response.put("OS", SystemInfoUtils.getOsName());
		response.put("GATEWAY", SystemInfoUtils.getGatewayIp(serverIpMeasure));
		response.put("MAC", SystemInfoUtils.getMacAddress(localIp));
		response.put("NIC", SystemInfoUtils.getIfName(localIp));
		response.put("PUBLIC_IP", publicIp);
		response.put("SERVER_REAL_IP", serverIpMeasure);
		response.put("IP", localIp);
		
		websocket.sendResponse(session, response);
	}
	
	/**
	 * Opens a short-lived control connection to learn the client's local IP, public IP and the
	 * measurement server IP. A configured or request-supplied measure IP takes precedence.
	 */
	public void checkRealIp() {
		logger.info("################### CHECK IP #####################");
		ControlClient client = null;
		try {
			client = new ControlClient(serverIpControl, serverPortControl);
			client.connect(connectionTimeout);
			
			localIp = client.getLocalAddress();
			
			publicIp = client.send("RTRV-MY-IP:;"); // Public IP of Client.
			// Both commands go over the same connection. realIp is used only when no measure IP
			// was already set.
			String realIp = client.send("RTRV-REAL-IP:;");
			
			if (serverIpMeasure != null) {
				logger.debug("Use Fixed Measure IP. realIp={}, fixedIp={}", realIp, serverIpMeasure);
			} else {
				logger.debug("MeasureIP={}", realIp);
				serverIpMeasure = realIp;
			}
			
			logger.debug("Public IP={}", publicIp);
			logger.debug("Local IP={}", localIp);
		} catch (ControlException e) {
			logger.error("Failed to check real ip", e);
			throw new MyInternalException("error.network");
		} finally {
			if (client != null) {
				client.close();
			}
		}
	}
	
	/**
	 * Sends DOWN_START, runs the download meter against the measure IP, then writes its samples
	 * into the response under the DOWN prefix before sending DOWN_END.
	 */
	public void measureDownloadSpeed() {
		logger.info("################### DOWNLOAD #####################");
		sendEvent(MeasureEventType.DOWN_START);
		
		DownloadSingleMeter meter = new DownloadSingleMeter();
		
		meter.setBufferSize(downloadBufferSize);
		meter.setTimeSlice(downloadTimeSlice);
		meter.setTestCount(downloadTestCount);
		meter.setMtuSize(mtuSize);
		meter.setPacketOverhead(packetOverhead);
		meter.setHandler(this);
		
		List<Long> values = meter.measure(serverIpMeasure, serverPortDownload);
		
		// Statistics go straight into the shared response map, so the keys stay in it until
		// sendResponse runs.
		MathUtils.makeStatistics4bps("DOWN", response, values);
		sendEvent(MeasureEventType.DOWN_END);
	}
	
	public void measureUploadSpeed() {
		logger.info("################### UPLOAD #####################");
		sendEvent(MeasureEventType.UP_START);
		
		UploadSingleMeter meter = new UploadSingleMeter();
		
		meter.setBufferSize(uploadBufferSize);
		meter.setTimeSlice(uploadTimeSlice);
		meter.setTestCount(uploadTestCount);
		meter.setChunkSize(chunkSize);
		meter.setHandler(this);
		
		// Runs with chunkSize instead of the MTU and overhead settings that the download meter
		// uses.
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
		// The timeout is 1.5 times the nominal run time. With the defaults that is 100 ms * 100 =
		// 10000, giving 15000.
		meter.setTestTimeout((int)(udpInterval * udpTestCount * 1.5));
		meter.setHandler(this);
		
		UdpDelayResult rst = meter.measure(serverIpMeasure, serverPortUdp);
		
		int sentCount = rst.getSentCount();
		int receivedCount = rst.getReceivedCount();
		
		response.put("UDP_COUNT", sentCount);
		response.put("UDP_LOSS_COUNT", sentCount - receivedCount);
		// This is a fraction, not a percentage. For example, 100 sent and 97 received gives 3 lost
		// and 0.03. Zero sent gives 0.0 instead of dividing by zero.
		response.put("UDP_LOSS_RATE", sentCount == 0 ? 0.0 : (double)(sentCount - receivedCount) / sentCount);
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
		
		// Traces toward the same measure IP that the speed tests used. The hop count and path go
		// into the response.
		TraceRouteResult rst = analyzer.trace(serverIpMeasure);
		
		response.put("HOP_COUNT", rst.getHopCount());
		response.put("TRACEROUTE", rst.getPath());
		sendEvent(MeasureEventType.TRACE_END);
	}
	
	/**
	 * For each IP, a configured value comes first, then the request value. The control IP falls
	 * back to the speed IP.
	 */
	public void loadParams() {
        if( serverIpSpeed != null ) {
        	logger.info("FIXED SERVER IP=[{}]", serverIpSpeed);
        } else {
        	serverIpSpeed = String.valueOf(request.get("SERVER_IP_SPEED"));
        	logger.debug("LOAD SERVER IP=[{}]", serverIpSpeed);
        }
        
        if( serverIpControl != null ) {
        	logger.info("FIXED CONTROL IP=[{}]", serverIpControl);
        } else {
        	if (request.containsKey("SERVER_IP_CONTROL")) {
        		serverIpControl = String.valueOf(request.get("SERVER_IP_CONTROL"));
        		logger.debug("LOAD CONTROL IP=[{}]", serverIpControl);
        	} else {
        		// With no control key in the request, the control connection goes to the speed
        		// server address.
        		serverIpControl = serverIpSpeed;
        	}
        }
        
        if( serverIpMeasure != null ) {
        	logger.info("FIXED MEASURE IP=[{}]", serverIpMeasure);
        } else {
        	// If the key is absent, serverIpMeasure stays null and checkRealIp supplies it.
        	if (request.containsKey("SERVER_IP_MEASURE")) {
        		serverIpMeasure = String.valueOf(request.get("SERVER_IP_MEASURE"));
        		logger.debug("LOAD MEASURE IP=[{}]", serverIpMeasure);
        	}
        }
	}
	
	public void sendEvent(MeasureEventType type) {
		// Phase markers carry only the original request fields, not any measurement values.
		websocket.send(session, type.toString(), request);
	}

	@Override
	public void handleEvent(MeasureEvent event) {
		// Copies the request so the shared request map is not changed. On a key clash, the event's
		// values replace the request's.
		Map<String, Object> data = new HashMap<>(request);
		data.putAll(event.getMeasureValues());
		websocket.send(session, event.getType().toString(), data);
	}
	
	private void mySleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			logger.error("thread interrupted.", e);
			// Restores the interrupt flag so callers can still see it. The measurement sequence
			// itself carries on.
			Thread.currentThread().interrupt();
		}
	}
	
	// Getters and Setters ///////////////////////////////////////////////////////////////

	public String getServerIpSpeed() {
		return serverIpSpeed;
	}

	/**
	 * Spring binding sets the configured values through setters like this one, under the class
	 * prefix.
	 */
	public void setServerIpSpeed(String serverIpSpeed) {
		this.serverIpSpeed = serverIpSpeed;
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

	public void setServerPortDownload(int serverPortDownload) {
		this.serverPortDownload = serverPortDownload;
	}

	public int getServerPortUpload() {
		return serverPortUpload;
	}

	public void setServerPortUpload(int serverPortUpload) {
		this.serverPortUpload = serverPortUpload;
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

	public void setDownloadTimeSlice(int downloadTimeSlice) {
		this.downloadTimeSlice = downloadTimeSlice;
	}

	public int getDownloadTestCount() {
		return downloadTestCount;
	}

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

	/**
	 * Also sets how many upload samples makeStatistics4bps receives.
	 */
	public void setUploadTestCount(int uploadTestCount) {
		this.uploadTestCount = uploadTestCount;
	}

	public int getUdpInterval() {
		return udpInterval;
	}

	public void setUdpInterval(int udpInterval) {
		this.udpInterval = udpInterval;
	}

	public int getUdpTestCount() {
		return udpTestCount;
	}

	/**
	 * Changing this also scales the UDP timeout computed in measureUdpDelay.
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

	/**
	 * Passed to the traceroute analyzer along with traceMaxHops.
	 */
	public void setTraceHopInterval(int traceHopInterval) {
		this.traceHopInterval = traceHopInterval;
	}

	public int getChunkSize() {
		return chunkSize;
	}

	/**
	 * Read only by measureUploadSpeed.
	 */
	public void setChunkSize(int chunkSize) {
		this.chunkSize = chunkSize;
	}
}
