/*
 * REST endpoints, open to cross-origin calls. `/version` returns the configured `app.version`.
 * `/sysinfo` gathers CPU name, OS name and physical memory size from `SystemInfoUtils`, plus the
 * version, into a map. `/message/{key}` resolves a message for the current request locale and
 * returns "key=value".
 */
package com.kt.speed.controller;

import com.kt.speed.util.SystemInfoUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RestController;

@RestController
@CrossOrigin
public class WebController {
	private final Logger logger = LoggerFactory.getLogger(getClass());
	
	@Autowired
	private MessageSource messageSource;
	
	/**
	 * Filled from the `app.version` property; startup fails if the placeholder cannot be resolved.
	 */
	@Value("${app.version}")
	private String version;
	
	@GetMapping("/version")
	public String getVersion() {
		logger.info("version={}", version);
		return version;
	}
	
	/**
	 * Response keys are CPU_TYPE, OS, MEMORY_SIZE and VERSION, with the memory size as a long.
	 */
	@GetMapping("/sysinfo")
	public ResponseEntity<Map<String, Object>> getSystemInfo() {
		Map<String, Object> result = new HashMap<>();
		
		try {
			String cpu = SystemInfoUtils.getProcessorName();
			String os = SystemInfoUtils.getOsName();
			long memSize = SystemInfoUtils.getPhyMemorySize();
			
			result.put("CPU_TYPE", cpu);
			result.put("OS", os);
			result.put("MEMORY_SIZE", memSize);
			result.put("VERSION", version);
			
			logger.info("Get SystemInfo ====================");		
			logger.info("CPU     : {}", cpu);
			logger.info("MEMORY  : {}", memSize);
			logger.info("OS      : {}", os);
			logger.info("VERSION : {}", version);
			logger.info("===================================");
			
			return new ResponseEntity<Map<String, Object>>(result, HttpStatus.OK);
		} catch (RuntimeException e) {
			logger.error("Exception while get system info", e);
			return new ResponseEntity<Map<String, Object>>((Map<String, Object>) null, HttpStatus.BAD_REQUEST);
		}
	}
	
	/**
	 * The locale comes from Spring's `LocaleContextHolder` for the current thread.
	 * `MessageSource.getMessage` without a default throws when the key is missing.
	 */
	@GetMapping("/message/{key}")
	public String getMessage(@PathVariable("key") String key) {
		Locale locale = LocaleContextHolder.getLocale();
		
		logger.info("LocaleContextHolder.getLocale()={}", locale);
		logger.info("LocaleContextHolder.getLocale().getConutry()={}", locale.getCountry());
		logger.info("LocaleContextHolder.getLocale().getLanguage()={}", locale.getLanguage());
		
		String output = String.format("%s=%s", key, messageSource.getMessage(key, null, locale));
		logger.info(output);
		
		return output;
	}
}
