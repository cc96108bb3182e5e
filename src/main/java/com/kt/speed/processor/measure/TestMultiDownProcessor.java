/*
 * Runs only the download measurement COUNT times for one session. After each round it sends a copy
 * of the request with CPU load, memory use, CPU type and OS added. The state inherited from
 * TestSpeed1GProcessor lives on a prototype instance, so each lookup gets its own.
 */
package com.kt.speed.processor.measure;

import com.kt.speed.util.MathUtils;
import com.kt.speed.util.SystemInfoUtils;

import java.util.HashMap;
import java.util.Map;

import javax.websocket.Session;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("TEST-MULTI-DOWN")
@Scope("prototype")
@ConfigurationProperties(prefix = "com.kt.speed.measure.1g")
public class TestMultiDownProcessor extends TestSpeed1GProcessor {
	int count = 1;
	
	@Override
	public void process(Session session, Map<String, Object> request) {
		this.session = session;
		this.request = request;
		
		// count is 1 until loadParams reads COUNT during the first pass, so COUNT=2 gives two
		// rounds, and 0 or a negative value still gives one.
		for (int i = 0; i < count; i++) {
			response = new HashMap<>(request);
		
			loadParams();
			
			// CPU ticks taken before the download are compared afterwards, so the load reflects
			// the transfer.
			long[] ticks = SystemInfoUtils.getCpuLoadTicks();
			
			serverIpMeasure = serverIpSpeed;
			measureDownloadSpeed();
			
			double load = SystemInfoUtils.getCpuLoad(ticks) * 100.0;
			long memoryTotal = SystemInfoUtils.getTotalMemorySize();
			long memoryFree = SystemInfoUtils.getFreeMemorySize();
			// Used share of memory: a total of 4000 with 1000 free gives 75.0.
			double memoryUsedRate = (double) (memoryTotal - memoryFree) / memoryTotal * 100.0;
			
			response.put("CPU_RATE", MathUtils.round(load, 2));
			response.put("MEMORY_RATE", MathUtils.round(memoryUsedRate, 3));
			response.put("CPU_TYPE", SystemInfoUtils.getProcessorName());
			response.put("OS", SystemInfoUtils.getOsName());
			
			websocket.sendResponse(session, response);
			
			// No pause after the last round.
			if (i < count - 1) {
				mySleep(1000);
			}
		}
	}
	
	@Override
	public void loadParams() {
		super.loadParams();
		// Only OVERHEAD, PORT_DOWN and COUNT are read beyond the inherited parameters. A
		// non-numeric value throws NumberFormatException and leads to an 'error.internal' reply.
		if (request.containsKey("OVERHEAD")) {
			packetOverhead = Integer.parseInt(String.valueOf(request.get("OVERHEAD")));
		}
		if (request.containsKey("PORT_DOWN")) {
			serverPortDownload = Integer.parseInt(String.valueOf(request.get("PORT_DOWN")));
		}
		if (request.containsKey("COUNT")) {
			count = Integer.parseInt(String.valueOf(request.get("COUNT")));			
		}
	}
}
